package br.com.alvolio.entrega

import org.json.JSONObject

/** Busca o arquivo de radares no site: o selo em /mobile/radares, o arquivo gzip em /mobile/radares/arquivo. */
class RadarClient(private val base: String = OriginWhitelist.siteHostNoWww()) {
    /** Selo (SHA-256 em hex) do arquivo que o servidor tem agora. */
    fun selo(token: String): String =
        JSONObject(String(HbxTrackingHelper.downloadBytes("$base/mobile/radares", 64 * 1024, BearerAuthConfigurer(token)))).getString("selo")

    /** O arquivo de radares em gzip, com teto de 16 MiB. */
    fun arquivo(token: String): ByteArray =
        HbxTrackingHelper.downloadBytes("$base/mobile/radares/arquivo", 16L shl 20, BearerAuthConfigurer(token))
}
