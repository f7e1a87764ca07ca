package br.com.alvolio.entrega;

import java.util.List;

/**
 * A byte range given as offset and size, together with a list of tiles.
 */
public final class TileBand {
    public final long offset;
    public final int size;
    /**
     * The list is kept by reference. equals and hashCode read its current contents, so
     * changing it while it is a map or set key breaks lookup.
     */
    public final List<BandTile> tiles;

    public TileBand(long offset, int size, List<BandTile> tiles) {
        this.offset = offset;
        this.size = size;
        this.tiles = tiles;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof TileBand)) return false;

        TileBand that = (TileBand) other;
        if (this.offset != that.offset) return false;
        if (this.size != that.size) return false;
        return this.tiles.equals(that.tiles);
    }

    @Override
    public final int hashCode() {
        int result = Long.hashCode(this.offset);
        result = (31 * result) + this.size;
        result = (31 * result) + this.tiles.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "Faixa(offset=" + this.offset + ", tamanho=" + this.size + ", tiles=" + this.tiles + ")";
    }
}
