/*
 * Groups helpers that share no state apart from two lazily built singletons, each created under a
 * lock on this object after a second null check so that concurrent callers get the same instance.
 * Text and storage helpers turn named rows with ISO-8601 timestamps into a Portuguese usage
 * message, and keep at most 20 pending replies in shared preferences, replacing any earlier reply
 * with the same id. Map helpers convert longitude and latitude to Web Mercator tile indices, map a
 * tile to its PMTiles Hilbert id, and read little-endian integers from header bytes. downloadBytes
 * fetches a URL under a byte ceiling.
 */
package br.com.alvolio.entrega

import android.content.Context
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.exceptions.ClearCredentialException
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlin.math.PI
import kotlin.math.asinh
import kotlin.math.floor
import kotlin.math.tan
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Implements the credential-clear callback so this object itself can be passed where a
 * CredentialManagerCallback is expected.
 */
object HbxTrackingHelper : CredentialManagerCallback<Void?, ClearCredentialException> {
    private const val TRACKING_OUTBOX_SCHEMA_VERSION = 2

    /**
     * The first read skips the lock once an instance exists. The second read inside the lock stops
     * two threads that both saw null from each building a database.
     */
    fun getOutboxDb(context: Context): TrackingOutboxDb =
        TrackingOutboxDb.instance ?: synchronized(HbxTrackingHelper) {
            TrackingOutboxDb.instance
                ?: TrackingOutboxDb(
                    context.applicationContext.applicationContext,
                    "hbx_tracking_outbox.db",
                    null,
                    TRACKING_OUTBOX_SCHEMA_VERSION,
                ).also { TrackingOutboxDb.instance = it }
        }

    @JvmStatic
    fun buildUsageMessage(
        rows: List<Pair<kotlin.String, kotlin.String>>,
        base: kotlin.String?,
        fromThisPhone: kotlin.Boolean = false,
    ): kotlin.String {
        // The time is read once, so every row's age is measured against the same moment.
        val nowMs = System.currentTimeMillis()
        // With no base text, the rows are ignored and a fixed message is returned.
        if (base == null) {
            return "Use esta tela e a outra fica de fora."
        }
        val lines =
            rows.mapNotNull { (nome, vistoEm) ->
                val name = nome.trim()
                // Blank names are dropped, so they add no line to the message.
                if (name.isEmpty()) {
                    null
                } else {
                    // A timestamp that Instant.parse rejects gives null and falls back to the
                    // plain in-use label instead of throwing.
                    val seenMs = runCatching { Instant.parse(vistoEm).toEpochMilli() }.getOrNull()
                    val ageText =
                        if (seenMs != null) {
                            var elapsed = nowMs - seenMs
                            // A seen time in the future counts as zero elapsed, so clock skew
                            // shows as in use now.
                            if (elapsed < 0L) elapsed = 0L
                            // Rounds to the nearest minute: 89 s gives (89000 + 30000) / 60000 = 1
                            // min, and 90 s gives 2 min.
                            val minutes = (elapsed + 30_000L) / 60_000L
                            when {
                                minutes < 2L -> "em uso agora"
                                minutes < 60L -> "usada há $minutes min"
                                else -> {
                                    // Rounds to the nearest hour: 89 min gives (89 + 30) / 60 = 1
                                    // h, and 90 min gives 2 h.
                                    val hours = (minutes + 30L) / 60L
                                    if (hours < 24L) "usada há $hours h"
                                    else {
                                        // Rounds to the nearest day: 35 h gives (35 + 12) / 24 = 1
                                        // dia, and 36 h gives 2 dias.
                                        val days = (hours + 12L) / 24L
                                        "usada há $days ${if (days == 1L) "dia" else "dias"}"
                                    }
                                }
                            }
                        } else {
                            "em uso"
                        }
                    "$name · $ageText"
                }
            }
        val head = if (fromThisPhone) "$base Para ter mais telas, mude o plano no painel Acme." else base
        // The head comes after all row lines, with a blank line between blocks. With no valid
        // rows, the result is just the head.
        return (lines + head).joinToString("\n\n")
    }

    // Erro ignorado.
    override fun onError(e: ClearCredentialException) {
    }

    @JvmStatic
    @Throws(IOException::class)
    fun downloadBytes(
        url: kotlin.String,
        maxBytes: Long,
        configure: (HttpURLConnection) -> Unit = {},
    ): ByteArray {
        // The cast assumes an http or https URL. Other schemes fail here with ClassCastException.
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 20_000
        conn.readTimeout = 20_000
        conn.requestMethod = "GET"
        conn.setRequestProperty("User-Agent", "Acme-logistica")
        conn.instanceFollowRedirects = true
        // The hook runs after the defaults, so it can override timeouts or headers. It also runs
        // before responseCode, which is what sends the request.
        configure(conn)
        val code = conn.responseCode
        // Only 200 is accepted, so other 2xx codes such as 204 also throw.
        if (code != HttpURLConnection.HTTP_OK) {
            throw IOException("HTTP $code ao baixar $url.")
        }
        // The length is -1 when the server declares none, which passes this check. The loop below
        // still enforces the ceiling.
        val declared = conn.contentLengthLong
        if (declared > maxBytes) {
            throw IOException("$url anunciou $declared bytes, acima do teto de $maxBytes.")
        }
        return conn.inputStream.use { input ->
            val buffer = ByteArrayOutputStream()
            val chunk = ByteArray(16 * 1024)
            var read = input.read(chunk)
            while (read >= 0) {
                buffer.write(chunk, 0, read)
                // Checked after each chunk, so at most one 16 KiB chunk past maxBytes is buffered
                // before failing.
                if (buffer.size().toLong() > maxBytes) {
                    throw IOException("$url passou do teto de $maxBytes bytes.")
                }
                read = input.read(chunk)
            }
            buffer.toByteArray()
        }
    }

    /**
     * Uses the same double-checked pattern and the same lock object as getOutboxDb.
     */
    fun getMissionStore(context: Context): MissionStore =
        MissionStore.instance ?: synchronized(HbxTrackingHelper) {
            MissionStore.instance
                ?: MissionStore(
                    context.applicationContext,
                ).also { MissionStore.instance = it }
        }

    /**
     * Serialized on the object, so two saves cannot read the same list and then overwrite each
     * other's addition.
     */
    @Synchronized
    @Throws(JSONException::class)
    fun saveRecadoAnswer(
        activity: MissaoAlarmeActivity,
        messageJson: String,
    ) {
        // Unparseable JSON is dropped without error.
        val message = runCatching { JSONObject(messageJson) }.getOrNull() ?: return
        // The id needs the prefix plus at least one more character. The prefix alone has length 7
        // and is rejected.
        val id = message.optString("id").trim()
            .takeIf { it.startsWith("recado_") && it.length > 7 } ?: return
        val sp = activity.applicationContext.getSharedPreferences("hbx_missoes", Context.MODE_PRIVATE)
        // A missing or corrupt stored list is treated as empty and is replaced on save.
        val existing = runCatching { JSONArray(sp.getString("recado_respostas_pendentes", "[]")) }
            .getOrElse { JSONArray() }
        val kept = mutableListOf<JSONObject>()
        for (index in 0 until existing.length()) {
            val item = existing.optJSONObject(index) ?: continue
            // An earlier entry with the same id is skipped, so the new message replaces it and
            // moves to the end.
            if (item.optString("id") == id) continue
            kept.add(JSONObject(item.toString()))
        }
        kept.add(message)
        val trimmed = JSONArray()
        // Keeps the 20 newest entries: with 20 stored plus one new, the oldest is dropped.
        for (item in kept.takeLast(20)) trimmed.put(item)
        // commit writes synchronously, so the list is persisted before the method returns.
        sp.edit().putString("recado_respostas_pendentes", trimmed.toString()).commit()
    }

    // Posição do tile na curva de Hilbert, somada à quantidade de tiles dos zooms anteriores.
    @JvmStatic
    fun tileToHilbertId(z: Int, x: Int, y: Int): Long {
        if (z !in 0..26) {
            throw IllegalArgumentException("Zoom $z fora do que o PMTiles endereça (0 a 26).")
        }
        val side = 1L shl z
        if (x < 0 || y < 0 || x.toLong() >= side || y.toLong() >= side) {
            throw IllegalArgumentException(
                "Tile $z/$x/$y não existe: no zoom $z o eixo vai de 0 a ${side - 1}.",
            )
        }
        // The start is the count of tiles in all lower zooms, (4^z - 1) / 3. At z = 2 this is 5 (1
        // + 4).
        var d = (side * side - 1) / 3
        var tx = x.toLong()
        var ty = y.toLong()
        // Walks the bits from the highest down. Zoom 0 skips the loop, so its single tile gets id
        // 0.
        var scale = if (z == 0) 0L else 1L shl (z - 1)
        while (scale > 0) {
            val rx = tx and scale
            val ry = ty and scale
            // rx and ry are 0 or scale, so this adds scale² times the quadrant order 0 to 3. For
            // example, z = 1, x = 1, y = 0 gives 1 + 1·3 = 4.
            d += scale * ((3 * rx) xor ry)
            // Rotates the remaining coordinates when the bit lies in a lower quadrant, so the next
            // bits are read in that sub-square's orientation.
            if (ry == 0L) {
                if (rx != 0L) {
                    tx = scale - 1 - tx
                    ty = scale - 1 - ty
                }
                val swap = tx
                tx = ty
                ty = swap
            }
            scale = scale shr 1
        }
        return d
    }

    @JvmStatic
    fun lonToTileX(
        lng: Double,
        zoom: Int,
    ): Int {
        // Out-of-range longitudes are clamped. Longitude 180 gives world and is pulled back to the
        // last column by the final clamp. At zoom 1, longitude 0 gives column 1.
        val clamped = lng.coerceIn(-180.0, 180.0)
        val world = 1 shl zoom
        return (floor((clamped + 180.0) / 360.0 * world).toInt()).coerceIn(0, world - 1)
    }

    @JvmStatic
    fun latToTileY(
        lat: Double,
        zoom: Int,
    ): Int {
        // Clamped to the Web Mercator latitude limit, where the projected y reaches the map's top
        // or bottom edge.
        val clamped = lat.coerceIn(-85.0511287798066, 85.0511287798066)
        val rad = clamped * PI / 180.0
        val world = 1 shl zoom
        // North maps to low rows: latitude 0 at zoom 1 gives (1 - 0) / 2 · 2 = 1.
        val y = (1.0 - asinh(tan(rad)) / PI) / 2.0 * world
        return (floor(y).toInt()).coerceIn(0, world - 1)
    }

    @JvmStatic
    fun readIntLe(
        b: ByteArray,
        offset: Int,
    ): Int {
        var v = 0
        // Folds from byte offset+3 down, so the byte at offset is the least significant. The 0xFF
        // mask stops negative bytes from sign-extending, and a top byte of 0x80 or more gives a
        // negative Int.
        for (i in 3 downTo 0) v = (v shl 8) or (b[offset + i].toInt() and 0xFF)
        return v
    }

    // Lê um número de 64 bits little-endian e recusa valores que não cabem num Long positivo.
    @JvmStatic
    @Throws(MapDownloadException::class)
    fun readLongLe(
        b: ByteArray,
        offset: Int,
    ): Long {
        var v = 0L
        // Folds the eight bytes in the same order as readIntLe. A top byte of 0x80 or more sets
        // the sign bit, which the next check rejects.
        for (i in 7 downTo 0) v = (v shl 8) or (b[offset + i].toLong() and 0xFFL)
        if (v < 0) throw MapDownloadException("Cabeçalho traz um número de 64 bits maior que o endereçável.", null)
        return v
    }
}
