/*
 * Holds two pairs of a tile count and a byte total, the in-circle pair and the missing pair, plus
 * a list of TileBand; equality and hashing cover all five fields.
 */
package br.com.alvolio.entrega;

import java.util.List;

public final class DownloadPlan {
    public final int tilesInCircle;
    public final long bytesInCircle;
    public final int tilesMissing;
    public final long bytesMissing;
    /**
     * equals and hashCode use the list's
     * own, so plans with equal band lists compare equal. A null list is accepted but makes both
     * throw NullPointerException.
     */
    public final List<TileBand> bands;

    /**
     * Counts are int and byte totals long; none is checked against the others, so missing values
     * larger than the in-circle values are accepted.
     */
    public DownloadPlan(int tilesInCircle, long bytesInCircle, int tilesMissing, long bytesMissing, List<TileBand> bands) {
        this.tilesInCircle = tilesInCircle;
        this.bytesInCircle = bytesInCircle;
        this.tilesMissing = tilesMissing;
        this.bytesMissing = bytesMissing;
        this.bands = bands;
    }

    /**
     * The four numeric fields are compared first, so the band list is only compared when they all
     * match.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof DownloadPlan)) return false;

        DownloadPlan that = (DownloadPlan) other;
        if (this.tilesInCircle != that.tilesInCircle) return false;
        if (this.bytesInCircle != that.bytesInCircle) return false;
        if (this.tilesMissing != that.tilesMissing) return false;
        if (this.bytesMissing != that.bytesMissing) return false;
        return this.bands.equals(that.bands);
    }

    /**
     * Long.hashCode xors the high and low 32 bits, so a byte total of 5,000,000,000 contributes
     * 705032705.
     */
    @Override
    public final int hashCode() {
        int result = Integer.hashCode(this.tilesInCircle);
        result = (31 * result) + Long.hashCode(this.bytesInCircle);
        result = (31 * result) + this.tilesMissing;
        result = (31 * result) + Long.hashCode(this.bytesMissing);
        result = (31 * result) + this.bands.hashCode();
        return result;
    }

    /**
     * String concatenation prints a null band list as null rather than throwing.
     */
    @Override
    public final String toString() {
        return "Plano(tilesNoCirculo=" + this.tilesInCircle + ", bytesNoCirculo=" + this.bytesInCircle + ", tilesFaltando=" + this.tilesMissing + ", bytesFaltando=" + this.bytesMissing + ", faixas=" + this.bands + ")";
    }
}
