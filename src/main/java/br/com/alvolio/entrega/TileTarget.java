/*
 * Immutable record of a long byte offset, an int size and tile z, x and y, compared and hashed on
 * all five fields.
 */
package br.com.alvolio.entrega;

public final class TileTarget {
    public final long offset;
    public final int size;
    public final int tileZ;
    public final int tileX;
    public final int tileY;

    /**
     * The offset is long while size is int, so a size cannot exceed Integer.MAX_VALUE; neither is
     * checked for sign.
     */
    public TileTarget(long offset, int size, int tileZ, int tileX, int tileY) {
        this.offset = offset;
        this.size = size;
        this.tileZ = tileZ;
        this.tileX = tileX;
        this.tileY = tileY;
    }

    /**
     * Only another TileTarget can match; a SortedTileTarget with identical values is not equal
     * because of the instanceof check.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof TileTarget)) return false;

        TileTarget that = (TileTarget) other;
        if (this.offset != that.offset) return false;
        if (this.size != that.size) return false;
        if (this.tileZ != that.tileZ) return false;
        if (this.tileX != that.tileX) return false;
        return this.tileY == that.tileY;
    }

    @Override
    public final int hashCode() {
        int result = Long.hashCode(this.offset);
        result = (31 * result) + this.size;
        result = (31 * result) + this.tileZ;
        result = (31 * result) + this.tileX;
        result = (31 * result) + this.tileY;
        return result;
    }

    @Override
    public final String toString() {
        return "Alvo(offset=" + this.offset + ", tamanho=" + this.size + ", z=" + this.tileZ + ", x=" + this.tileX + ", y=" + this.tileY + ")";
    }
}
