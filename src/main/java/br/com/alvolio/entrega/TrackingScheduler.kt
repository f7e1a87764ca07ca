/*
 * Uploads queued tracking events and keeps a JobScheduler job alive while any remain sendable.
 * flush reads up to 200 rows from routes that are not blocked, groups them by route and posts each
 * group with the device token. It then deletes acknowledged ids, applies per-event server actions
 * and maps failed requests to retry, quarantine or terminal. Its result says whether sendable
 * events remain and whether a retry is due. scheduleRetry and scheduleIfSendable share JOB_ID, so
 * they replace or keep the same job.
 */
package br.com.alvolio.entrega

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import app.tracking.TrackingStore
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/** Sends the telemetry outbox to the site, now (SyncTask 9) or later (TrackingUploadJobService). */
object TrackingScheduler {
    const val JOB_ID = 7302
    const val PATH = "/mobile/logistica/rastreamento/eventos"
    /**
     * Rows read per flush; any beyond that wait for the next run.
     */
    private const val LOTE = 200

    /**
     * Runs the upload on its own thread, one run at a time.
     */
    private val runner = UploadRunner(9)
    @JvmField val inProgress = runner.inProgress

    @JvmStatic
    fun schedule(ctx: Context) = runner.start(ctx)

    /**
     * Posts the queued events, one request per route, and applies the answer: acknowledged ids
     * leave the outbox (the route's session ends once its END is acknowledged), 401 blocks the
     * route, and each failure or rejected event is handled by [failureAction] / [RetryAction].
     */
    @JvmStatic
    @Synchronized
    fun flush(ctx: Context): TrackingFlushResult {
        val store = TrackingStore(ctx, 9)
        val db = HbxTrackingHelper.getOutboxDb(ctx)
        val rows = sendable(db, store)
        // Nothing to send, so no more work and no retry.
        if (rows.isEmpty()) return TrackingFlushResult(false, false)
        val token = DevicePairingStore(ctx).readDeviceToken()
        // Without a token, events remain but no retry is requested.
        if (token.isNullOrBlank()) return TrackingFlushResult(true, false)
        val api = ApiClient(null) { it.setRequestProperty("Authorization", "Bearer $token") }
        var retry = false
        // groupBy keeps first-seen order, so routes are sent in the order of their oldest queued
        // event.
        for ((routeId, lote) in rows.groupBy { it.event.routeId }) {
            val ids = lote.map { it.event.eventId }
            val body = JSONObject().put("routeId", routeId).put("events", JSONArray(lote.map { eventJson(it.event) }))
            val response = try {
                api.request("POST", PATH, body.toString())
            } catch (e: IOException) {
                null
            }
            if (response != null && response.isSuccessful) {
                // A body that does not parse counts as an empty answer, so every id in the group
                // is treated as unanswered below.
                val answer = runCatching { JSONObject(response.body) }.getOrElse { JSONObject() }
                val plan = ackPlan(answer, lote.map { it.event })
                val acknowledged = plan.acknowledgedIds.map { it as String }
                db.delete(acknowledged)
                // For example, a batch of START, points and END ends the session only when END
                // itself is accepted.
                if (plan.stopAfterAcknowledgement) store.endSession(routeId)
                val rejected = answer.optJSONArray("rejected") ?: JSONArray()
                val handled = HashSet(acknowledged)
                for (i in 0 until rejected.length()) {
                    val r = rejected.optJSONObject(i) ?: continue
                    // Only ids from this batch count, and only once; ids already acknowledged or
                    // already handled are skipped.
                    val id = r.optString("eventId").takeIf { it in ids && handled.add(it) } ?: continue
                    // A missing or unknown action counts as RETRY.
                    when (runCatching { RetryAction.valueOf(r.optString("action")) }.getOrDefault(RetryAction.RETRY)) {
                        RetryAction.RETRY_WITHOUT_POINT -> db.dropPoint(listOf(id))
                        RetryAction.QUARANTINE_AND_CONTINUE -> db.quarantine(listOf(id))
                        // Removing the id sends it to the unanswered list below.
                        RetryAction.RETRY -> handled.remove(id)
                    }
                }
                // Ids neither accepted nor given a final action get an attempt counted and ask for
                // a retry.
                val unanswered = ids.filter { it !in handled }
                if (unanswered.isNotEmpty()) {
                    db.countAttempt(unanswered)
                    retry = true
                }
                continue
            }
            // A 401 blocks only this route; its events stay queued while other routes still send.
            if (response?.status == 401) {
                store.blockRoute(routeId)
                continue
            }
            when (failureAction(response?.status)) {
                FailureAction.TERMINAL -> {
                    store.markTerminal(routeId)
                    // Terminal: the route is marked and its events are deleted, never resent.
                    db.delete(ids)
                }
                FailureAction.QUARANTINE -> db.quarantine(ids)
                FailureAction.RETRY -> {
                    db.countAttempt(ids)
                    retry = true
                    // The site is unreachable or failing: the other routes wait for the retry too.
                    break
                }
            }
        }
        // Re-reads the outbox, so the first flag stays true while unblocked events remain,
        // including those just retried.
        return TrackingFlushResult(sendable(db, store).isNotEmpty(), retry)
    }

    /** What a failed request means for its events: null status = no answer (network). */
    @JvmStatic
    fun failureAction(status: Int?): FailureAction = when {
        // For example, no answer, 408 or 503 leads to RETRY; 410 leads to TERMINAL; 400 or 403
        // leads to QUARANTINE.
        status == null || status == 408 || status == 429 || status >= 500 -> FailureAction.RETRY
        status == 404 || status == 409 || status == 410 -> FailureAction.TERMINAL
        else -> FailureAction.QUARANTINE
    }

    /** Ids the server accepted among those sent; stop after them when the route's END is one. */
    @JvmStatic
    fun ackPlan(answer: JSONObject, sent: List<TrackingEvent>): AckPlan {
        // Without an accepted array, nothing is acknowledged.
        val accepted = answer.optJSONArray("accepted") ?: JSONArray()
        val names = (0 until accepted.length()).map { accepted.optString(it) }.toSet()
        val ids = LinkedHashSet<String>()
        // Only ids that were sent count, and the set keeps the send order.
        sent.forEach { if (it.eventId in names) ids.add(it.eventId) }
        return AckPlan(ids, sent.any { it.type == StopEventType.END && it.eventId in ids })
    }

    /**
     * Replaces any pending job with one that runs no sooner than 30 s from now.
     */
    @JvmStatic
    fun scheduleRetry(ctx: Context) = scheduleJob(ctx, JOB_ID, TrackingUploadJobService::class.java, 30_000L, true)

    /** With a device token, a job stays scheduled while events can be sent; an already scheduled one is kept. */
    @JvmStatic
    fun scheduleIfSendable(ctx: Context) {
        if (sendable(HbxTrackingHelper.getOutboxDb(ctx), TrackingStore(ctx, 9)).isNotEmpty()) {
            // Uses a delay of 0 without replacing, so an already pending job, such as a 30 s
            // retry, keeps its schedule.
            scheduleJob(ctx, JOB_ID, TrackingUploadJobService::class.java, 0L, false)
        } else cancelJob(ctx)
    }

    @JvmStatic
    fun cancelJob(ctx: Context) {
        ctx.getSystemService(JobScheduler::class.java)!!.cancel(JOB_ID)
    }

    private fun sendable(db: TrackingOutboxDb, store: TrackingStore) =
        db.pending(LOTE).filter { !store.isBlocked(it.event.routeId) }

    private fun eventJson(e: TrackingEvent) = JSONObject().put("eventId", e.eventId).put("sessionId", e.sessionId)
        .put("type", e.type.name).put("deliveryId", e.deliveryId).put("capturedAtMs", e.capturedAtMs)
        .put("point", e.point?.toJson())

    /** Schedules an upload job that needs a network; [replace] false keeps a job already scheduled. */
    @JvmStatic
    fun scheduleJob(ctx: Context, id: Int, service: Class<*>, delayMs: Long, replace: Boolean) {
        // The job waits for any network; when it asks to be rescheduled, it backs off
        // exponentially from 30 s.
        val jobs = ctx.getSystemService(JobScheduler::class.java)!!
        if (!replace && jobs.getPendingJob(id) != null) return
        jobs.schedule(
            JobInfo.Builder(id, ComponentName(ctx, service))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setMinimumLatency(delayMs)
                .setBackoffCriteria(30_000L, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .build()
        )
    }
}
