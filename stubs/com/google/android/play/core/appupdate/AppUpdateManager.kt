// Stand-in for Play Core's AppUpdateManager(+Factory): no store here, so checks answer "no update" unless a test sets [AppUpdateManager.info].
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.UpdateAvailability

class AppUpdateManager internal constructor() {
    /** What the next check answers; UPDATE_NOT_AVAILABLE unless a test sets another. */
    @JvmField var info = AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE)

    /** When a test sets it, checks fail with it instead. */
    @JvmField var failure: Exception? = null

    /** Type of the last update flow started, null when none was. */
    @JvmField var startedType: Int? = null

    /** Whether completeUpdate() was called. */
    @JvmField var completeRequested = false

    private val listeners = ArrayList<InstallStateUpdatedListener>()
    private val main = Handler(Looper.getMainLooper())

    /** The appUpdateInfo task: answers later on the main thread, as Play's task listeners do. */
    fun getAppUpdateInfo(onSuccess: (AppUpdateInfo) -> Unit, onFailure: (Exception) -> Unit) {
        main.post { failure?.let(onFailure) ?: onSuccess(info) }
    }

    fun registerListener(listener: InstallStateUpdatedListener) {
        listeners.add(listener)
    }

    /** Starts the flow only for an update that allows [type]; there is no store to show, so it is only recorded. */
    fun startUpdateFlowForResult(appUpdateInfo: AppUpdateInfo, type: Int, activity: Activity, requestCode: Int): Boolean {
        val available = appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ||
            appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
        if (!available || !appUpdateInfo.isUpdateTypeAllowed(type)) return false
        startedType = type
        return true
    }

    fun completeUpdate() {
        completeRequested = true
    }

    /** Host side (tests): hands an install state to the registered listeners. */
    fun emit(state: InstallState) {
        listeners.toList().forEach { it.onStateUpdate(state) }
    }
}

object AppUpdateManagerFactory {
    private val managers = java.util.WeakHashMap<Context, AppUpdateManager>()

    /** One manager per application, so a test can set its answer before the activity asks. */
    @JvmStatic
    fun create(context: Context): AppUpdateManager =
        synchronized(managers) { managers.getOrPut(context.applicationContext) { AppUpdateManager() } }
}
