package br.com.alvolio.entrega

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.webkit.MimeTypeMap
import java.io.File
import java.security.MessageDigest
import java.util.Base64
import java.util.UUID
import org.json.JSONObject

/**
 * Operational outbox: commands and proof files the page records, kept until the site accepts
 * them. Rows that failed [MAX_ATTEMPTS] times stay stored but are no longer sent.
 */
class OperationalOutbox(private val context: Context) : SQLiteOpenHelper(context, "hbx_operacional.db", null, 1) {
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE commands (row_id INTEGER PRIMARY KEY AUTOINCREMENT, command_id TEXT NOT NULL, " +
                "route_id TEXT NOT NULL, delivery_id TEXT NOT NULL, type TEXT NOT NULL, idempotency_key TEXT NOT NULL UNIQUE, " +
                "payload TEXT NOT NULL, captured_at_ms INTEGER NOT NULL, attempts INTEGER NOT NULL DEFAULT 0)"
        )
        db.execSQL(
            "CREATE TABLE proofs (id TEXT PRIMARY KEY, route_id TEXT NOT NULL, delivery_id TEXT NOT NULL, type TEXT NOT NULL, " +
                "file_path TEXT NOT NULL, filename TEXT NOT NULL, mime TEXT NOT NULL, byte_size INTEGER NOT NULL, " +
                "sha256 TEXT NOT NULL, remote_id TEXT, attempts INTEGER NOT NULL DEFAULT 0)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /** False when a command with the same idempotency key is already queued. */
    fun addCommand(c: PendingOperationalCommand): Boolean {
        val v = ContentValues().apply {
            put("command_id", c.commandId); put("route_id", c.routeId); put("delivery_id", c.deliveryId); put("type", c.type)
            put("idempotency_key", c.idempotencyKey); put("payload", c.payload.toString()); put("captured_at_ms", c.capturedAtMs)
        }
        return writableDatabase.insertWithOnConflict("commands", null, v, SQLiteDatabase.CONFLICT_IGNORE) != -1L
    }

    /** Stores the proof's bytes in a file of its own and queues it with their size and SHA-256. */
    fun addProof(id: String, routeId: String, deliveryId: String, type: String, proof: EncodedProof): PendingOperationalProof? {
        val filename = "$id.${proof.extension}"
        val file = File(File(context.filesDir, "comprovantes").apply { mkdirs() }, filename)
        file.writeBytes(proof.bytes)
        val p = PendingOperationalProof(id, routeId, deliveryId, type, file.path, filename, proof.mime,
            proof.bytes.size.toLong(), sha256(proof.bytes), null, 0)
        val v = ContentValues().apply {
            put("id", p.id); put("route_id", p.routeId); put("delivery_id", p.deliveryId); put("type", p.type)
            put("file_path", p.filePath); put("filename", p.filename); put("mime", p.mime); put("byte_size", p.byteSize)
            put("sha256", p.sha256)
        }
        if (writableDatabase.insertWithOnConflict("proofs", null, v, SQLiteDatabase.CONFLICT_IGNORE) == -1L) return null
        return p
    }

    fun commands(): List<PendingOperationalCommand> = unsent(
        "SELECT row_id, command_id, route_id, delivery_id, type, idempotency_key, payload, captured_at_ms, attempts " +
            "FROM commands WHERE attempts < ? ORDER BY row_id"
    ) { c ->
        PendingOperationalCommand(c.getLong(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
            c.getString(5), JSONObject(c.getString(6)), c.getLong(7), c.getInt(8))
    }

    fun proofs(): List<PendingOperationalProof> = unsent(
        "SELECT id, route_id, delivery_id, type, file_path, filename, mime, byte_size, sha256, remote_id, attempts " +
            "FROM proofs WHERE attempts < ? ORDER BY rowid"
    ) { c ->
        PendingOperationalProof(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getString(4),
            c.getString(5), c.getString(6), c.getLong(7), c.getString(8), c.getString(9), c.getInt(10))
    }

    /** The rows of [sql] (its one argument is [MAX_ATTEMPTS]), each read by [row]. */
    private fun <T> unsent(sql: String, row: (Cursor) -> T): List<T> =
        readableDatabase.rawQuery(sql, arrayOf(MAX_ATTEMPTS.toString())).use { c ->
            generateSequence { if (c.moveToNext()) c else null }.map(row).toList()
        }

    /** Whether a command or proof is still to be sent, counted without reading the rows. */
    fun hasPending(): Boolean = listOf("commands", "proofs").any {
        DatabaseUtils.queryNumEntries(readableDatabase, it, "attempts < ?", arrayOf(MAX_ATTEMPTS.toString())) > 0
    }

    fun deleteCommand(rowId: Long) = writableDatabase.execSQL("DELETE FROM commands WHERE row_id = ?", arrayOf(rowId))

    fun addCommandAttempt(rowId: Long) =
        writableDatabase.execSQL("UPDATE commands SET attempts = attempts + 1 WHERE row_id = ?", arrayOf(rowId))

    fun deleteProof(p: PendingOperationalProof) {
        writableDatabase.execSQL("DELETE FROM proofs WHERE id = ?", arrayOf(p.id))
        File(p.filePath).delete()
    }

    fun addProofAttempt(id: String) = writableDatabase.execSQL("UPDATE proofs SET attempts = attempts + 1 WHERE id = ?", arrayOf(id))

    companion object {
        const val MAX_ATTEMPTS = 10

        @Volatile
        @JvmField
        var instance: OperationalOutbox? = null

        @JvmStatic
        fun get(ctx: Context): OperationalOutbox = instance ?: synchronized(OperationalOutbox) {
            instance ?: OperationalOutbox(ctx.applicationContext).also { instance = it }
        }

        @JvmStatic
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

        /**
         * The page's command {routeId, deliveryId, type, idempotencyKey, payload, commandId?,
         * capturedAtMs?}; true when it is queued (or already was, under the same key).
         */
        @JvmStatic
        fun enqueueCommand(ctx: Context, json: String?): Boolean {
            val j = runCatching { JSONObject(json ?: "") }.getOrNull() ?: return false
            val key = j.optString("idempotencyKey").takeIf { it.isNotBlank() } ?: return false
            val route = j.optString("routeId").takeIf { it.isNotBlank() } ?: return false
            val delivery = j.optString("deliveryId").takeIf { it.isNotBlank() } ?: return false
            val type = j.optString("type").takeIf { it.isNotBlank() } ?: return false
            get(ctx).addCommand(PendingOperationalCommand(0, j.optString("commandId").ifBlank { UUID.randomUUID().toString() },
                route, delivery, type, key, j.optJSONObject("payload") ?: JSONObject(),
                j.optLong("capturedAtMs", System.currentTimeMillis()), 0))
            PendingFlusher.schedule(ctx)
            return true
        }

        /**
         * The page's proof {routeId, deliveryId, type, dados (data URL or Base64), mime?, id?}: the
         * file the proof chooser gave it; true when it is queued.
         */
        @JvmStatic
        fun enqueueProof(ctx: Context, json: String?): Boolean {
            val j = runCatching { JSONObject(json ?: "") }.getOrNull() ?: return false
            val proof = decode(j.optString("dados"), j.optString("mime")) ?: return false
            val route = j.optString("routeId").takeIf { it.isNotBlank() } ?: return false
            val delivery = j.optString("deliveryId").takeIf { it.isNotBlank() } ?: return false
            get(ctx).addProof(j.optString("id").ifBlank { UUID.randomUUID().toString() }, route, delivery,
                j.optString("type").ifBlank { "comprovante" }, proof) ?: return false
            PendingFlusher.schedule(ctx)
            return true
        }

        /** "data:<mime>;base64,<bytes>" or plain Base64 with the mime given apart. */
        @JvmStatic
        fun decode(dados: String, mime: String): EncodedProof? {
            val comma = dados.indexOf(',')
            val tipo = (if (dados.startsWith("data:") && comma > 0) dados.substring(5, comma).substringBefore(';') else mime)
                .ifBlank { "application/octet-stream" }
            val bytes = runCatching { Base64.getMimeDecoder().decode(if (comma >= 0) dados.substring(comma + 1) else dados) }
                .getOrNull()?.takeIf { it.isNotEmpty() } ?: return null
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(tipo)
                ?: tipo.substringAfter('/').substringBefore('+').filter { it.isLetterOrDigit() }.ifBlank { "bin" }
            return EncodedProof(bytes, tipo, ext)
        }
    }
}
