/*
 * Immutable box of longitude and latitude limits, compared and hashed on all four doubles.
 */
package br.com.alvolio.entrega;

public final class BoundingBox {
    public final double lonMin;
    public final double latMin;
    public final double lonMax;
    public final double latMax;

    /**
     * Takes the limits in lonMin, latMin, lonMax, latMax order and does not check that each
     * minimum is below its maximum.
     */
    public BoundingBox(double lonMin, double latMin, double lonMax, double latMax) {
        this.lonMin = lonMin;
        this.latMin = latMin;
        this.lonMax = lonMax;
        this.latMax = latMax;
    }

    /**
     * Uses Double.compare rather than ==, so NaN limits equal each other and 0.0 differs from
     * -0.0, keeping equals consistent with hashCode.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof BoundingBox)) return false;

        BoundingBox that = (BoundingBox) other;
        if (Double.compare(this.lonMin, that.lonMin) != 0) return false;
        if (Double.compare(this.latMin, that.latMin) != 0) return false;
        if (Double.compare(this.lonMax, that.lonMax) != 0) return false;
        return Double.compare(this.latMax, that.latMax) == 0;
    }

    /**
     * Combines Double.hashCode of each limit with multiplier 31, letting int overflow wrap
     * silently.
     */
    @Override
    public final int hashCode() {
        int result = Double.hashCode(this.lonMin);
        result = (31 * result) + Double.hashCode(this.latMin);
        result = (31 * result) + Double.hashCode(this.lonMax);
        result = (31 * result) + Double.hashCode(this.latMax);
        return result;
    }

    @Override
    public final String toString() {
        return "Caixa(lonMin=" + this.lonMin + ", latMin=" + this.latMin + ", lonMax=" + this.lonMax + ", latMax=" + this.latMax + ")";
    }
}
