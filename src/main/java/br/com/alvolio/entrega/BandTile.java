/*
 * Holds a tile's z, x and y with its relative offset and size as an immutable value, with
 * field-by-field equality, a matching hash and a Portuguese-labelled toString.
 */
package br.com.alvolio.entrega;

public final class BandTile {
    public final int tileZ;
    public final int tileX;
    public final int tileY;
    public final int relativeOffset;
    public final int size;

    /**
     * Stores the five ints as given, with no range or sign checks.
     */
    public BandTile(int tileZ, int tileX, int tileY, int relativeOffset, int size) {
        this.tileZ = tileZ;
        this.tileX = tileX;
        this.tileY = tileY;
        this.relativeOffset = relativeOffset;
        this.size = size;
    }

    /**
     * Compares all five ints in declared order and returns false at the first difference.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof BandTile)) return false;

        BandTile that = (BandTile) other;
        if (this.tileZ != that.tileZ) return false;
        if (this.tileX != that.tileX) return false;
        if (this.tileY != that.tileY) return false;
        if (this.relativeOffset != that.relativeOffset) return false;
        return this.size == that.size;
    }

    /**
     * Folds the fields with multiplier 31 in declared order, so (1, 2, 3, 4, 5) steps through 1,
     * 33, 1026, 31810 and ends at 986115.
     */
    @Override
    public final int hashCode() {
        int result = Integer.hashCode(this.tileZ);
        result = (31 * result) + this.tileX;
        result = (31 * result) + this.tileY;
        result = (31 * result) + this.relativeOffset;
        result = (31 * result) + this.size;
        return result;
    }

    @Override
    public final String toString() {
        return "TileNaFaixa(z=" + this.tileZ + ", x=" + this.tileX + ", y=" + this.tileY + ", offsetRelativo=" + this.relativeOffset + ", tamanho=" + this.size + ")";
    }
}
