/*
 * Immutable record of four longs, a tile id, offset, size and run, compared and hashed on all of
 * them.
 */
package br.com.alvolio.entrega;

public final class TileEntry {
    public final long tileId;
    public final long offset;
    public final long size;
    public final long run;

    /**
     * Stores the values without checks, so negative or zero sizes and runs are kept as given.
     */
    public TileEntry(long tileId, long offset, long size, long run) {
        this.tileId = tileId;
        this.offset = offset;
        this.size = size;
        this.run = run;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof TileEntry)) return false;

        TileEntry that = (TileEntry) other;
        if (this.tileId != that.tileId) return false;
        if (this.offset != that.offset) return false;
        if (this.size != that.size) return false;
        return this.run == that.run;
    }

    /**
     * Each long passes through Long.hashCode, which xors its high and low halves, so id 1 with the
     * rest 0 hashes to 29791, which is 31 cubed.
     */
    @Override
    public final int hashCode() {
        int result = Long.hashCode(this.tileId);
        result = (31 * result) + Long.hashCode(this.offset);
        result = (31 * result) + Long.hashCode(this.size);
        result = (31 * result) + Long.hashCode(this.run);
        return result;
    }

    @Override
    public final String toString() {
        return "Entrada(tileId=" + this.tileId + ", offset=" + this.offset + ", tamanho=" + this.size + ", corrida=" + this.run + ")";
    }
}
