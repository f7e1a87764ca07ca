// Stand-in for Play Core's AppUpdateManager(+Factory): no store here, so checks answer "no update" unless a test sets [AppUpdateManager.info].
package com.google.android.play.core.appupdate

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.UpdateAvailability

/**
 * Has no unregisterListener, though Play Core's AppUpdateManager pairs one with registerListener.
 */
class AppUpdateManager internal constructor() {
    /** What the next check answers; UPDATE_NOT_AVAILABLE unless a test sets another. */
    @JvmField var info = AppUpdateInfo(UpdateAvailability.UPDATE_NOT_AVAILABLE)

    private val main = Handler(Looper.getMainLooper())

    /** The appUpdateInfo task: answers later on the main thread, as Play's task listeners do; without a store it never fails. */
    fun getAppUpdateInfo(onSuccess: (AppUpdateInfo) -> Unit, onFailure: (Exception) -> Unit) {
        // Play Core's getAppUpdateInfo takes no callbacks and returns a Task<AppUpdateInfo>
        // instead.
        main.post { onSuccess(info) }
    }

    /** Without a store no install runs, so no install state ever reaches [listener]. */
    fun registerListener(listener: InstallStateUpdatedListener) {
    }

    /** Starts the flow only for an update that allows [type]; there is no store to show, so nothing opens. */
    fun startUpdateFlowForResult(appUpdateInfo: AppUpdateInfo, type: Int, activity: Activity, requestCode: Int): Boolean {
        val available = appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE ||
            appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
        return available && appUpdateInfo.isUpdateTypeAllowed(type)
    }

    /** Nothing was downloaded, so there is nothing to install. */
    fun completeUpdate() {
    }
}

object AppUpdateManagerFactory {
    private val managers = java.util.WeakHashMap<Context, AppUpdateManager>()

    /** One manager per application, so a test can set its answer before the activity asks. */
    @JvmStatic
    fun create(context: Context): AppUpdateManager =
        synchronized(managers) { managers.getOrPut(context.applicationContext) { AppUpdateManager() } }
}
