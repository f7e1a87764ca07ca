package br.com.alvolio.entrega

import org.json.JSONObject

/** Resultado de um download de mapa; o page lê status.chave. */
data class DownloadResult(
    @JvmField val status: DownloadStatus,
    @JvmField val tilesDone: Int,
    @JvmField val bytesDone: Long,
    @JvmField val bytesCached: Long,
    @JvmField val bytesPlanned: Long,
    @JvmField val networkFailures: Int,
    @JvmField val diskFailures: Int,
    @JvmField val networkError: String,
    @JvmField val diskError: String,
) {
    /** What the page receives, with the status as its key. */
    fun json(): JSONObject = JSONObject().put("status", status.chave).put("tiles", tilesDone).put("bytes", bytesDone)
        .put("bytesEmCache", bytesCached).put("bytesPlanejados", bytesPlanned).put("falhasRede", networkFailures)
        .put("falhasDisco", diskFailures).put("erroRede", networkError).put("erroDisco", diskError)
}
