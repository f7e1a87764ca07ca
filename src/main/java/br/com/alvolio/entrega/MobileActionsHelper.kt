package br.com.alvolio.entrega

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.sync.tasks.SyncTask
import com.google.firebase.messaging.FirebaseMessaging
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONArray
import org.json.JSONObject

/**
 * Device calls to the /mobile/... API of the site origin, the background sync loop (SyncTask types
 * 2-7) and the notices they raise. Used as a lock for the stored recados.
 */
object MobileActionsHelper {
    /** One worker, so syncs, registrations and reports never overlap. */
    @JvmField val executor: ExecutorService = Executors.newSingleThreadExecutor { r ->
        Thread(r, "hbx-mobile").apply { isDaemon = true }
    }
    @Volatile @JvmField var pushRegistrationBlocked = false
    @Volatile @JvmField var busy = false

    /** Interval between recados pulls (SyncTask type 7). */
    private const val SYNC_INTERVAL_MS = 60_000L
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val syncToken = Any()

    /** Fetched mobile-action lists, by the key handed to MobileActionActivity. */
    @JvmField val actionLists = LruListCache(8, 0.75f, true)

    /** Starts the background sync: push registration, heartbeat and the recados loop. */
    @JvmStatic
    fun startSync(context: Context) {
        val appContext = context.applicationContext
        executor.execute(SyncTask(appContext, 2))
        executor.execute(SyncTask(appContext, 4))
        // Type 3 queues the first recados pull at once; each pull schedules the next.
        SyncTask(appContext, 3).run()
    }

    /** The device's pairing body, or null when the device is not paired. */
    @JvmStatic
    fun getPairingJson(context: Context): JSONObject? {
        val store = DevicePairingStore(context)
        val token = runCatching { store.readDeviceToken() }.getOrNull()?.takeIf { it.isNotBlank() } ?: return null
        return JSONObject()
            .put("deviceToken", token)
            .put("installationId", store.getInstallationId())
            .put("platform", "android-logistica")
    }

    @JvmStatic fun baseRequest(context: Context): JSONObject? = getPairingJson(context)

    /** POSTs JSON to the site origin; a non-2xx answer throws HttpStatusException with its status. */
    @JvmStatic
    fun postJson(path: String, body: JSONObject): JSONObject {
        val response = ApiClient(null, null).request("POST", path, body.toString())
        val json = runCatching { JSONObject(response.body) }.getOrElse { JSONObject() }
        if (!response.isSuccessful) {
            throw HttpStatusException(json.optString("message").ifBlank { "HTTP ${response.status} em $path" }, response.status)
        }
        return json
    }

    @JvmStatic fun post(path: String, body: JSONObject): Any? = postJson(path, body)

    /** Registers this device's push token, as BackgroundExecutor mode 0 does for a new token. */
    @JvmStatic
    fun sendRegistration(context: Context) {
        val token = runCatching { FirebaseMessaging.getInstance().blockingGetToken() }.getOrNull()
        if (!token.isNullOrBlank()) BackgroundExecutor(0, context.applicationContext, token).run()
    }

    /** Keeps one pending recados pull (SyncTask type 7), replacing any earlier one; false = now. */
    @JvmStatic
    fun scheduleSync(context: Context, later: Boolean) {
        val appContext = context.applicationContext
        val pull = Runnable { executor.execute(SyncTask(appContext, 7)) }
        handler.removeCallbacksAndMessages(syncToken)
        if (later) handler.postAtTime(pull, syncToken, SystemClock.uptimeMillis() + SYNC_INTERVAL_MS) else pull.run()
    }

    /** Sends the stored alarm answers; the ones the server took are removed. */
    @JvmStatic
    fun sendAnswers(context: Context) {
        val prefs = context.getSharedPreferences("hbx_missoes", Context.MODE_PRIVATE)
        val pending = runCatching { JSONArray(prefs.getString("recado_respostas_pendentes", "[]")) }.getOrNull() ?: return
        if (pending.length() == 0) return
        // Decrypted only when there is something to send: this runs with every recados pull.
        val pairing = getPairingJson(context) ?: return
        runCatching { postJson("/mobile/logistica/recados/respostas", pairing.put("respostas", pending)) }.onSuccess {
            synchronized(HbxTrackingHelper) {
                val sentItems = (0 until pending.length()).map { pending.optJSONObject(it)?.toString() }.toSet()
                val stored = JSONArray(prefs.getString("recado_respostas_pendentes", "[]"))
                val kept = JSONArray()
                for (i in 0 until stored.length()) stored.optJSONObject(i)?.takeIf { it.toString() !in sentItems }?.let { kept.put(it) }
                prefs.edit().putString("recado_respostas_pendentes", kept.toString()).commit()
            }
        }
    }

    /** Fetches the pending mobile actions; the main screen opens them (openPending). */
    @JvmStatic
    fun syncPending(context: Context) {
        val pairing = getPairingJson(context) ?: return
        val actions = runCatching { postJson("/mobile/actions/pending", pairing).optJSONArray("actions") }.getOrNull() ?: return
        val list = (0 until actions.length()).mapNotNull { i ->
            val a = actions.optJSONObject(i) ?: return@mapNotNull null
            fun opt(k: String) = a.optString(k).takeIf { it.isNotBlank() }
            val id = opt("id") ?: return@mapNotNull null
            MobileActionPayload(id, a.optString("kind"), opt("phone"), opt("contactName"), opt("message"), opt("leadId"))
        }
        synchronized(actionLists) {
            latestKey = if (list.isEmpty()) null else SystemClock.elapsedRealtime().also { actionLists[it] = list }
        }
    }

    @Volatile private var latestKey: Long? = null

    /** After the syncs queued before it, opens the mobile-action screen for the last fetched list. */
    @JvmStatic
    fun openPending(activity: Activity) {
        executor.execute {
            val key = synchronized(actionLists) { latestKey.also { latestKey = null } } ?: return@execute
            activity.runOnUiThread {
                if (!activity.isFinishing) {
                    activity.startActivity(Intent(activity, MobileActionActivity::class.java).putExtra("hbxAcoes", key))
                }
            }
        }
    }

    /** The main screen hears new actions while open, and takes a refresh that waited for it. */
    @JvmStatic
    fun watchActions(activity: Activity) {
        val listener = object : AppNotifier.Listener {
            override fun onActionsAvailable() = openPending(activity)
        }
        if (AppNotifier.register(listener)) {
            executor.execute { syncPending(activity.applicationContext) }
            listener.onActionsAvailable()
        }
    }

    /** Shows a recado notice; urgent ones go to the urgent channel. */
    @JvmStatic
    fun showNotification(context: Context, id: String, title: String, text: String, urgent: Boolean) {
        AppNotifier.notify(
            context, "recado_$id".hashCode(), if (urgent) AppNotifier.CANAL_URGENTE else AppNotifier.CANAL_AVISOS,
            title, text, AppNotifier.openApp(context), if (urgent) "urgente" else "recado",
        )
    }

    /** Reports an action's status to the server off the calling thread; failures are dropped. */
    @JvmStatic
    fun reportStatus(context: Context, actionId: String, status: String, elapsedSeconds: Int, value: String?) {
        val appContext = context.applicationContext
        executor.execute {
            val body = getPairingJson(appContext) ?: return@execute
            body.put("actionId", actionId).put("status", status).put("elapsedSeconds", elapsedSeconds)
            if (value != null) body.put("value", value)
            runCatching { postJson("/mobile/actions/status", body) }
        }
    }
}
