/*
 * Reacts only to the DOWNLOADED install status and forwards it to onUpdateDownloaded, which
 * runOnUiThread keeps on the main thread whatever thread delivers the update.
 */
package br.com.alvolio.entrega

import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.InstallStatus

internal class InstallStateListener(private val activity: MainActivity) : InstallStateUpdatedListener {
    override fun onStateUpdate(state: InstallState) {
        if (state.installStatus() == InstallStatus.DOWNLOADED) {
            activity.runOnUiThread { activity.onUpdateDownloaded() }
        }
    }
}
