/*
 * Immutable pair of a tile count and a byte total, equal and hashed on both.
 */
package br.com.alvolio.entrega;

public final class SavedStats {
    public final long bytes;
    public final int tiles;

    /**
     * Takes tiles before bytes, the reverse of field order; two int arguments compile in either
     * order, so swapping them goes unnoticed.
     */
    public SavedStats(int tiles, long bytes) {
        this.bytes = bytes;
        this.tiles = tiles;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof SavedStats)) return false;

        SavedStats that = (SavedStats) other;
        if (this.bytes != that.bytes) return false;
        return this.tiles == that.tiles;
    }

    @Override
    public final int hashCode() {
        int result = Long.hashCode(this.bytes);
        return (31 * result) + this.tiles;
    }

    @Override
    public final String toString() {
        return "Guardado(bytes=" + this.bytes + ", tiles=" + this.tiles + ")";
    }
}
