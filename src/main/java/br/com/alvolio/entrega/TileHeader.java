/*
 * Immutable header record of 25 values: a version, offset and size pairs for root, metadata, leaf
 * and data, three counts, a clustering flag, compression and type codes, a zoom range, a longitude
 * and latitude box and a centre zoom and point. It only stores values; the constructor, equals,
 * hashCode and toString all walk the fields in the same declared order, so adding a field means
 * updating all four.
 */
package br.com.alvolio.entrega;

public final class TileHeader {
    public final int version;
    /**
     * Each offset and size pair below is stored apart; nothing bounds offset plus size or checks
     * pairs for overlap.
     */
    public final long rootOffset;
    public final long rootSize;
    public final long metadataOffset;
    public final long metadataSize;
    public final long leafOffset;
    public final long leafSize;
    public final long dataOffset;
    public final long dataSize;
    /**
     * The three counts are longs with no check that they agree with each other.
     */
    public final long addressedTiles;
    public final long tileEntries;
    public final long tileContents;
    public final boolean clustered;
    /**
     * Compression and type are held as bare int codes, and any int value is accepted.
     */
    public final int internalCompression;
    public final int tileCompression;
    public final int tileType;
    /**
     * No check keeps zoomMin at most zoomMax or centerZoom inside that range.
     */
    public final int zoomMin;
    public final int zoomMax;
    /**
     * Box coordinates are doubles with no range check, so NaN or values beyond plus or minus 180
     * pass through.
     */
    public final double lonMin;
    public final double latMin;
    public final double lonMax;
    public final double latMax;
    /**
     * centerLon and centerLat are not checked to lie inside the longitude and latitude box.
     */
    public final int centerZoom;
    public final double centerLon;
    public final double centerLat;

    /**
     * Parameters follow field order one to one; with 25 positional arguments, many of one type,
     * two swapped longs or doubles still compile.
     */
    public TileHeader(int version, long rootOffset, long rootSize, long metadataOffset, long metadataSize, long leafOffset, long leafSize, long dataOffset, long dataSize, long addressedTiles, long tileEntries, long tileContents, boolean clustered, int internalCompression, int tileCompression, int tileType, int zoomMin, int zoomMax, double lonMin, double latMin, double lonMax, double latMax, int centerZoom, double centerLon, double centerLat) {
        this.version = version;
        this.rootOffset = rootOffset;
        this.rootSize = rootSize;
        this.metadataOffset = metadataOffset;
        this.metadataSize = metadataSize;
        this.leafOffset = leafOffset;
        this.leafSize = leafSize;
        this.dataOffset = dataOffset;
        this.dataSize = dataSize;
        this.addressedTiles = addressedTiles;
        this.tileEntries = tileEntries;
        this.tileContents = tileContents;
        this.clustered = clustered;
        this.internalCompression = internalCompression;
        this.tileCompression = tileCompression;
        this.tileType = tileType;
        this.zoomMin = zoomMin;
        this.zoomMax = zoomMax;
        this.lonMin = lonMin;
        this.latMin = latMin;
        this.lonMax = lonMax;
        this.latMax = latMax;
        this.centerZoom = centerZoom;
        this.centerLon = centerLon;
        this.centerLat = centerLat;
    }

    /**
     * Checks fields in declared order and returns false at the first difference, so a differing
     * early field such as version ends the check at once.
     */
    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;

        if (!(other instanceof TileHeader)) return false;

        TileHeader that = (TileHeader) other;
        if (this.version != that.version) return false;
        if (this.rootOffset != that.rootOffset) return false;
        if (this.rootSize != that.rootSize) return false;
        if (this.metadataOffset != that.metadataOffset) return false;
        if (this.metadataSize != that.metadataSize) return false;
        if (this.leafOffset != that.leafOffset) return false;
        if (this.leafSize != that.leafSize) return false;
        if (this.dataOffset != that.dataOffset) return false;
        if (this.dataSize != that.dataSize) return false;
        if (this.addressedTiles != that.addressedTiles) return false;
        if (this.tileEntries != that.tileEntries) return false;
        if (this.tileContents != that.tileContents) return false;
        if (this.clustered != that.clustered) return false;
        if (this.internalCompression != that.internalCompression) return false;
        if (this.tileCompression != that.tileCompression) return false;
        if (this.tileType != that.tileType) return false;
        if (this.zoomMin != that.zoomMin) return false;
        if (this.zoomMax != that.zoomMax) return false;
        // Double.compare, not ==, makes NaN equal to NaN and 0.0 unequal to -0.0, so two headers
        // with NaN in the same field are equal and hash alike.
        if (Double.compare(this.lonMin, that.lonMin) != 0) return false;
        if (Double.compare(this.latMin, that.latMin) != 0) return false;
        if (Double.compare(this.lonMax, that.lonMax) != 0) return false;
        if (Double.compare(this.latMax, that.latMax) != 0) return false;
        if (this.centerZoom != that.centerZoom) return false;
        if (Double.compare(this.centerLon, that.centerLon) != 0) return false;
        return Double.compare(this.centerLat, that.centerLat) == 0;
    }

    /**
     * Folds all 25 fields with multiplier 31, longs through Long.hashCode and doubles through
     * Double.hashCode, letting int overflow wrap; equal headers feed equal inputs and so hash
     * alike.
     */
    @Override
    public final int hashCode() {
        int result = Integer.hashCode(this.version);
        result = (31 * result) + Long.hashCode(this.rootOffset);
        result = (31 * result) + Long.hashCode(this.rootSize);
        result = (31 * result) + Long.hashCode(this.metadataOffset);
        result = (31 * result) + Long.hashCode(this.metadataSize);
        result = (31 * result) + Long.hashCode(this.leafOffset);
        result = (31 * result) + Long.hashCode(this.leafSize);
        result = (31 * result) + Long.hashCode(this.dataOffset);
        result = (31 * result) + Long.hashCode(this.dataSize);
        result = (31 * result) + Long.hashCode(this.addressedTiles);
        result = (31 * result) + Long.hashCode(this.tileEntries);
        result = (31 * result) + Long.hashCode(this.tileContents);
        // Boolean.hashCode contributes 1231 for true and 1237 for false.
        result = (31 * result) + Boolean.hashCode(this.clustered);
        result = (31 * result) + this.internalCompression;
        result = (31 * result) + this.tileCompression;
        result = (31 * result) + this.tileType;
        result = (31 * result) + this.zoomMin;
        result = (31 * result) + this.zoomMax;
        result = (31 * result) + Double.hashCode(this.lonMin);
        result = (31 * result) + Double.hashCode(this.latMin);
        result = (31 * result) + Double.hashCode(this.lonMax);
        result = (31 * result) + Double.hashCode(this.latMax);
        result = (31 * result) + this.centerZoom;
        result = (31 * result) + Double.hashCode(this.centerLon);
        result = (31 * result) + Double.hashCode(this.centerLat);
        return result;
    }

    /**
     * Prints every field with Portuguese labels in declared order.
     */
    @Override
    public final String toString() {
        return "Cabecalho(versao=" + this.version + ", raizOffset=" + this.rootOffset + ", raizTamanho=" + this.rootSize + ", metadadosOffset=" + this.metadataOffset + ", metadadosTamanho=" + this.metadataSize + ", folhasOffset=" + this.leafOffset + ", folhasTamanho=" + this.leafSize + ", dadosOffset=" + this.dataOffset + ", dadosTamanho=" + this.dataSize + ", tilesEnderecados=" + this.addressedTiles + ", entradasDeTile=" + this.tileEntries + ", conteudosDeTile=" + this.tileContents + ", agrupado=" + this.clustered + ", compressaoInterna=" + this.internalCompression + ", compressaoDoTile=" + this.tileCompression + ", tipoDoTile=" + this.tileType + ", zoomMin=" + this.zoomMin + ", zoomMax=" + this.zoomMax + ", lonMin=" + this.lonMin + ", latMin=" + this.latMin + ", lonMax=" + this.lonMax + ", latMax=" + this.latMax + ", zoomCentro=" + this.centerZoom + ", lonCentro=" + this.centerLon + ", latCentro=" + this.centerLat + ")";
    }
}
