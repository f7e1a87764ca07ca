/*
 * Acts on an app update check result. A finished download is reported and handed to
 * onUpdateDownloaded. A developer-triggered update in progress resumes as immediate. An available
 * update is either started or reported. Anything else is reported as current.
 */
package br.com.alvolio.entrega

import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

internal class UpdateCheckHandler(
    private val activity: MainActivity,
    private val forcado: Boolean,
    private val iniciarAoEncontrar: Boolean,
) : (AppUpdateInfo) -> Unit {
    override fun invoke(info: AppUpdateInfo) {
        when {
            info.installStatus() == InstallStatus.DOWNLOADED -> {
                activity.reportUpdateStatus("downloaded", info.availableVersionCode(), forcado)
                activity.onUpdateDownloaded()
            }
            // Resuming must use the immediate type, since that flow is already underway.
            info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS ->
                activity.startUpdate(info, AppUpdateType.IMMEDIATE)
            info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE -> {
                // Flexible is preferred when both types are allowed.
                val allowedType = when {
                    info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE) -> AppUpdateType.FLEXIBLE
                    info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) -> AppUpdateType.IMMEDIATE
                    else -> null
                }
                if (allowedType == null) {
                    // With no allowed type, "unavailable" is reported only when forcado is true;
                    // otherwise nothing is reported.
                    if (forcado) activity.reportUpdateStatus("unavailable", forced = true)
                } else if (iniciarAoEncontrar) {
                    activity.startUpdate(info, allowedType)
                } else {
                    activity.reportUpdateStatus("available", info.availableVersionCode(), forcado)
                }
            }
            else -> activity.reportUpdateStatus("current", forced = forcado)
        }
    }
}
