package br.com.alvolio.entrega

import android.app.job.JobScheduler
import android.content.Context
import java.io.File
import java.io.IOException
import java.util.Base64
import org.json.JSONObject

/** Sends the operational outbox to the site, now (SyncTask 8) or later (OperationalUploadJobService). */
object PendingFlusher {
    const val JOB_ID = 7303
    const val COMMANDS_PATH = "/mobile/logistica/operacional/comandos"
    const val PROOFS_PATH = "/mobile/logistica/operacional/comprovantes"

    private val runner = UploadRunner(8)
    @JvmField val inProgress = runner.inProgress

    @JvmStatic
    fun schedule(ctx: Context) = runner.start(ctx)

    /**
     * Posts each command with its idempotency key, then each proof with its bytes, mime, size and
     * SHA-256. Accepted rows leave the outbox; a rejected row counts an attempt, and a network or
     * server failure stops the run and asks for a retry without counting one.
     */
    @JvmStatic
    @Synchronized
    fun flush(ctx: Context): FlushResult {
        val outbox = OperationalOutbox.get(ctx)
        if (!outbox.hasPending()) return FlushResult(false, false)
        val token = DevicePairingStore(ctx).readDeviceToken()
        if (token.isNullOrBlank()) return FlushResult(true, false)
        var retry = false

        // Applies a row's answer; false stops the run (401, or a failure worth a retry).
        fun settled(status: Int?, delete: () -> Unit, count: () -> Unit): Boolean {
            // 401: the device is no longer paired; nothing goes (or counts) until it is again.
            if (status == 401) return false
            when (if (status in 200..299) null else TrackingScheduler.failureAction(status)) {
                null, FailureAction.TERMINAL -> delete()
                FailureAction.QUARANTINE -> count()
                FailureAction.RETRY -> { retry = true; return false }
            }
            return true
        }

        run {
            for (c in outbox.commands()) {
                val body = JSONObject().put("commandId", c.commandId).put("routeId", c.routeId).put("deliveryId", c.deliveryId)
                    .put("type", c.type).put("idempotencyKey", c.idempotencyKey).put("payload", c.payload)
                    .put("capturedAtMs", c.capturedAtMs).put("attempts", c.attempts)
                val status = send(token, COMMANDS_PATH, c.idempotencyKey, body)
                if (!settled(status, { outbox.deleteCommand(c.rowId) }, { outbox.addCommandAttempt(c.rowId) })) return@run
            }
            for (p in outbox.proofs()) {
                val bytes = runCatching { File(p.filePath).readBytes() }.getOrNull()
                if (bytes == null) { outbox.deleteProof(p); continue }
                val body = JSONObject().put("id", p.id).put("routeId", p.routeId).put("deliveryId", p.deliveryId)
                    .put("type", p.type).put("filename", p.filename).put("mime", p.mime).put("byteSize", p.byteSize)
                    .put("sha256", p.sha256).put("dados", Base64.getEncoder().encodeToString(bytes))
                val status = send(token, PROOFS_PATH, p.id, body)
                if (!settled(status, { outbox.deleteProof(p) }, { outbox.addProofAttempt(p.id) })) return@run
            }
        }
        return FlushResult(outbox.hasPending(), retry)
    }

    /** The HTTP status of the post with the device's [token] as bearer, null when no answer came. */
    private fun send(token: String, path: String, key: String, body: JSONObject): Int? = try {
        ApiClient(null) {
            it.setRequestProperty("Authorization", "Bearer $token")
            it.setRequestProperty("Idempotency-Key", key)
        }.request("POST", path, body.toString()).status
    } catch (e: IOException) {
        null
    }

    @JvmStatic
    fun retryLater(ctx: Context) =
        TrackingScheduler.scheduleJob(ctx, JOB_ID, OperationalUploadJobService::class.java, 30_000L, true)

    /** Keeps a job scheduled while rows wait (an already scheduled one is kept); none when the outbox is empty. */
    @JvmStatic
    fun scheduleNext(ctx: Context) {
        if (OperationalOutbox.get(ctx).hasPending()) {
            TrackingScheduler.scheduleJob(ctx, JOB_ID, OperationalUploadJobService::class.java, 0L, false)
        } else ctx.getSystemService(JobScheduler::class.java)!!.cancel(JOB_ID)
    }
}
