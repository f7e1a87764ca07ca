/*
 * Immutable request giving an area by south, west, north and east edges, a zoom range and a
 * mobile-data flag; equality and hashing cover all seven fields.
 */
package br.com.alvolio.entrega;

public final class BoxRequest {
    public final double south;
    public final double west;
    public final double north;
    public final double east;
    public final int zoomMin;
    public final int zoomMax;
    public final boolean allowMobileData;

    /**
     * Takes edges in south, west, north, east order, unlike BoundingBox; nothing checks that south
     * is below north, west below east or zoomMin at most zoomMax, so inverted values are stored as
     * given.
     */
    public BoxRequest(double south, double west, double north, double east, int zoomMin, int zoomMax, boolean allowMobileData) {
        this.south = south;
        this.west = west;
        this.north = north;
        this.east = east;
        this.zoomMin = zoomMin;
        this.zoomMax = zoomMax;
        this.allowMobileData = allowMobileData;
    }

    /**
     * Doubles go through Double.compare, so NaN edges match and 0.0 and -0.0 do not; ints and the
     * boolean are compared directly.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof BoxRequest)) return false;

        BoxRequest that = (BoxRequest) other;
        if (Double.compare(this.south, that.south) != 0) return false;
        if (Double.compare(this.west, that.west) != 0) return false;
        if (Double.compare(this.north, that.north) != 0) return false;
        if (Double.compare(this.east, that.east) != 0) return false;
        if (this.zoomMin != that.zoomMin) return false;
        if (this.zoomMax != that.zoomMax) return false;
        return this.allowMobileData == that.allowMobileData;
    }

    /**
     * Boolean.hashCode gives 1231 for true and 1237 for false, so requests differing only in the
     * flag still hash apart.
     */
    @Override
    public final int hashCode() {
        int result = Double.hashCode(this.south);
        result = (31 * result) + Double.hashCode(this.west);
        result = (31 * result) + Double.hashCode(this.north);
        result = (31 * result) + Double.hashCode(this.east);
        result = (31 * result) + this.zoomMin;
        result = (31 * result) + this.zoomMax;
        result = (31 * result) + Boolean.hashCode(this.allowMobileData);
        return result;
    }

    @Override
    public final String toString() {
        return "PedidoDeCaixa(sul=" + this.south + ", oeste=" + this.west + ", norte=" + this.north + ", leste=" + this.east + ", zoomMin=" + this.zoomMin + ", zoomMax=" + this.zoomMax + ", permitirDadosMoveis=" + this.allowMobileData + ")";
    }
}
