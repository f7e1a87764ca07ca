/*
 * Immutable record of a long byte offset, an int size and tile z, x and y, compared and hashed on
 * all five fields.
 */
package br.com.alvolio.entrega;

public final class SortedTileTarget {
    public final long offset;
    public final int size;
    public final int tileZ;
    public final int tileX;
    public final int tileY;

    public SortedTileTarget(long offset, int size, int tileZ, int tileX, int tileY) {
        this.offset = offset;
        this.size = size;
        this.tileZ = tileZ;
        this.tileX = tileX;
        this.tileY = tileY;
    }

    /**
     * Has the same fields as TileTarget, but the instanceof check means a SortedTileTarget never
     * equals a TileTarget holding identical values.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof SortedTileTarget)) return false;

        SortedTileTarget that = (SortedTileTarget) other;
        if (this.offset != that.offset) return false;
        if (this.size != that.size) return false;
        if (this.tileZ != that.tileZ) return false;
        if (this.tileX != that.tileX) return false;
        return this.tileY == that.tileY;
    }

    /**
     * Starts from Long.hashCode of the offset, so offset 10, size 2 and z, x, y all 0 step through
     * 10, 312, 9672, 299832 and end at 9294792.
     */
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
        return "AlvoOrdenado(offset=" + this.offset + ", tamanho=" + this.size + ", z=" + this.tileZ + ", x=" + this.tileX + ", y=" + this.tileY + ")";
    }
}
