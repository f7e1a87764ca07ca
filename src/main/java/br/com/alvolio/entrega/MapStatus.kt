package br.com.alvolio.entrega

import org.json.JSONObject

/** Situação do mapa offline, como o getStatus a monta. */
data class MapStatus(
    @JvmField val tiles: Int,
    @JvmField val bytes: Long,
    @JvmField val running: Boolean,
    @JvmField val bytesCached: Long,
    @JvmField val bytesPlanned: Long,
    @JvmField val updatedAt: Long,
    @JvmField val lat: Double,
    @JvmField val lon: Double,
    @JvmField val radiusKm: Double,
    @JvmField val stampBytesPlanned: Long,
    @JvmField val alreadyDownloaded: Boolean,
    @JvmField val distanceKm: Double,
    @JvmField val online: Boolean,
    @JvmField val unmetered: Boolean,
    @JvmField val networkFailures: Int,
    @JvmField val diskFailures: Int,
    @JvmField val networkError: String,
    @JvmField val diskError: String,
    @JvmField val identity: String,
) {
    fun json(): JSONObject = JSONObject().put("tiles", tiles).put("bytes", bytes).put("baixando", running)
        .put("bytesEmCache", bytesCached).put("bytesPlanejados", bytesPlanned).put("atualizadoEm", updatedAt)
        .put("lat", lat).put("lon", lon).put("raioKm", radiusKm).put("bytesPlanejadosCarimbo", stampBytesPlanned)
        .put("jaBaixado", alreadyDownloaded).put("distanciaKm", distanceKm).put("online", online).put("wifi", unmetered)
        .put("falhasRede", networkFailures).put("falhasDisco", diskFailures).put("erroRede", networkError)
        .put("erroDisco", diskError).put("identidade", identity)
}
