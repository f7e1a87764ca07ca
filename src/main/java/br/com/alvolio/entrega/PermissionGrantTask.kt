/*
 * Runs one of two actions on a web permission request, chosen by kind. Kind 0 grants audio capture
 * at once when the app already holds the microphone permission. Otherwise it denies any earlier
 * pending request, stores this one on the activity and starts the microphone permission launcher.
 * Any other kind clears the pending request only when it is this same request object.
 */
package br.com.alvolio.entrega

import android.Manifest
import android.content.pm.PackageManager
import android.webkit.PermissionRequest
import androidx.core.content.ContextCompat

class PermissionGrantTask(
    private val activity: MainActivity,
    private val request: PermissionRequest,
    private val kind: Int,
) : Runnable {
    override fun run() {
        when (kind) {
            0 -> {
                // Grants microphone capture to the page, asking the user first when needed.
                if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
                    request.grant(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE))
                } else {
                    activity.pendingWebPermissionRequest?.deny()
                    activity.pendingWebPermissionRequest = request
                    activity.microphonePermissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
                }
            }
            else -> {
                if (activity.pendingWebPermissionRequest === request) {
                    activity.pendingWebPermissionRequest = null
                }
            }
        }
    }
}
