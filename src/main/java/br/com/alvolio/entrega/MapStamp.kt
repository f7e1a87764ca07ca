package br.com.alvolio.entrega

/** Carimbo do mapa guardado (mapa/guardado.txt). */
data class MapStamp(
    @JvmField val updatedAt: Long,
    @JvmField val lat: Double,
    @JvmField val lon: Double,
    @JvmField val radiusKm: Double,
    @JvmField val tilesPlanned: Int,
    @JvmField val bytesPlanned: Long,
    @JvmField val identity: String,
)
