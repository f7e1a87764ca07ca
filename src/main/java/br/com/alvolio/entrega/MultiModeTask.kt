/*
 * Runnable that picks one of three jobs by kind and casts target and data to the types that job
 * expects. Kind 0 stores a token in a PairingController and may reload its WebView. Kind 1
 * requests a session entry URI for an OpeningActivity, starts RadarSync, and reports either the
 * URI or the error back to the UI thread through CallbackDispatchRunnable. Every other kind sets
 * or clears the notification delegate for a Context and then completes a TaskCompletionSource. The
 * String constructor serves kinds 0 and 1, and the Context constructor fixes kind 2.
 */
package br.com.alvolio.entrega

import android.app.NotificationManager
import android.content.Context
import android.os.Binder
import app.sync.tasks.CallbackDispatchRunnable
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.messaging.ProxyNotificationPreferences
import support.ActivityTask

/**
 * flag means reload for kind 0, is passed to requestSessionEntryUri for kind 1, and chooses
 * setting versus clearing the delegate otherwise.
 */
class MultiModeTask private constructor(private val kind: Int, private val target: Any?, private val data: Any?, private val flag: Boolean) : Runnable {
    constructor(kind: Int, target: Any?, data: String?, flag: Boolean) : this(kind, target, data as Any?, flag)

    constructor(context: Context, flag: Boolean, completion: TaskCompletionSource) : this(2, context, completion, flag)

    override fun run() {
        when (kind) {
            0 -> {
                val controller = target as PairingController
                // A released controller is left untouched, so no token is stored and no reload
                // happens.
                if (!controller.released) {
                    (data as String?)?.let { controller.storeTokenInSite(it) }
                    // A null token still reloads when flag is set.
                    if (flag) controller.webView.reload()
                }
            }
            1 -> {
                val activity = target as OpeningActivity
                val siteToken = data as String?
                activity.runOnUiThread(ActivityTask(11, activity))
                // ActivityTask 11 is queued on the UI thread before the request, so it runs ahead
                // of either result callback.
                try {
                    // Any Throwable from the request or from RadarSync.start lands in the catch,
                    // which posts callback 18 with the error instead of 17 with the URI.
                    val uri = EntregaHelper.requestSessionEntryUri(siteToken, activity.credentialStore.getInstallationId(), flag)
                    // With the device session open, the day's radar sync starts on its own thread.
                    if (siteToken != null) RadarSync.start(activity, siteToken)
                    activity.runOnUiThread(
                        CallbackDispatchRunnable(
                            activity,
                            17,
                            uri
                        )
                    )
                } catch (throwable: Throwable) {
                    activity.runOnUiThread(
                        CallbackDispatchRunnable(
                            activity,
                            18,
                            throwable
                        )
                    )
                }
            }
            else -> {
                val context = target as Context
                val completion = data as TaskCompletionSource
                try {
                    // Outside a binder call getCallingUid returns this process's own UID, so local
                    // calls pass. A foreign UID returns early, and finally still completes the
                    // task.
                    if (Binder.getCallingUid() != context.applicationInfo.uid) return
                    val editor = ProxyNotificationPreferences.getPreference(context).edit()
                    // apply writes the flag asynchronously and does not report failure.
                    editor.putBoolean("proxy_notification_initialized", true)
                    editor.apply()
                    // If the manager is missing, !! throws; finally still completes the task and
                    // the exception propagates from run.
                    val manager = context.getSystemService(NotificationManager::class.java)!!
                    if (flag) {
                        manager.setNotificationDelegate("com.google.android.gms")
                    } else if ("com.google.android.gms".equals(manager.notificationDelegate)) {
                        manager.setNotificationDelegate(null)
                    }
                } finally {
                    // Runs on every path, including return and exception, so trySetResult is
                    // called exactly once.
                    completion.trySetResult(null)
                }
            }
        }
    }
}
