package br.com.alvolio.entrega

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.os.SystemClock
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import androidx.core.view.OnApplyWindowInsetsListener
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsCompat.Type.captionBar
import androidx.core.view.WindowInsetsCompat.Type.ime
import androidx.core.view.WindowInsetsCompat.Type.navigationBars
import androidx.core.view.WindowInsetsCompat.Type.statusBars
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest

/**
 * Listener de insets e callbacks de resultado (permissões e atividades) do [MainActivity];
 * o callback executado é escolhido por [mode].
 */
internal class MainActivityCallbacks(private val activity: MainActivity, private val mode: Int) : ActivityResultCallback<Any?>, OnApplyWindowInsetsListener {
    override fun onApplyWindowInsets(view: View, windowInsets: WindowInsetsCompat): WindowInsetsCompat {
        if (activity.fullscreen) {
            view.setPadding(0, 0, 0, 0)
            return windowInsets
        }
        // Inclui os insets do teclado quando há um alvo de teclado ativo.
        val d = windowInsets.getInsets(
            if (activity.keyboardTarget != null) (statusBars() or navigationBars() or captionBar() or ime()) else (statusBars() or navigationBars() or captionBar()),
        )
        view.setPadding(d.left, d.top, d.right, d.bottom)
        return windowInsets
    }

    override fun onActivityResult(o: Any?) {
        when (mode) {
            0 -> {
            val r = o as Boolean
            val act = activity
            val request = act.pendingWebPermissionRequest
            // Cleared before answering, so a repeated result finds null and cannot grant or deny
            // the same request twice.
            act.pendingWebPermissionRequest = null
            if (request != null) {
                if (r) request.grant(arrayOf(
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                    )) else request.deny()
            }
        }

            1 -> {
            val r = o as Boolean
            val act = activity
            // A retry happens only when one was armed and the permission was granted; the flag is
            // reset either way, so one grant triggers at most one retry.
            val wasArm = act.retryAfterGrant && r
            act.retryAfterGrant = false
            act.onPermissionResult(r)
            if (wasArm) act.retryPendingAction()
        }

            2 -> {
            val r = o as Boolean
            val act = activity
            act.permissionRequestInFlight = false
            // A denial still counts as success when background permission is already held.
            if (r || act.hasBackgroundPermission()) act.onPermissionsGranted() else act.onPermissionDenied()
        }

            3 -> {
            val r = o as ActivityResult
            val act = activity
            // The returned payload is not read; both permissions are checked again directly.
            if (act.hasLocationPermission() && act.hasBackgroundPermission()) act.onPermissionsGranted()
        }

            5 -> {
            val r = o as ActivityResult
            val act = activity
            // Only a result other than OK is reported; success reports nothing here.
            if (r.resultCode != Activity.RESULT_OK) act.reportUpdateStatus("cancelled")
        }

            6 -> {
            val r = o as Map<String, Boolean>
            val act = activity
            act.permissionRequestInFlight = false
            // Background permission is requested only once location is held.
            if (act.hasLocationPermission()) act.requestBackgroundPermission() else act.onPermissionDenied()
        }

            7 -> {
            val r = o as Map<String, Boolean>
            val act = activity
            val ok = act.hasLocationPermission()
            // The settings dialog opens only for a denial within 600 ms of the request, with no
            // rationale to show and no dialog already showing.
            if (!ok && SystemClock.elapsedRealtime() - act.locationRequestedAt < 600L &&
                !act.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
                act.locationDialog?.isShowing != true) {
                val builder = AlertDialog.Builder(act)
                builder.setTitle("Localização bloqueada")
                builder.setMessage("Libere a localização do HBX nas configurações do Android.")
                builder.setPositiveButton("Abrir configurações", MainActivityClickListener(act, 2))
                builder.setNegativeButton("Agora não", null)
                val dialog = builder.create()
                act.locationDialog = dialog
                dialog.setOnDismissListener(
                    DialogDismissListener(act, dialog, 1),
                )
                dialog.show()
            }
            act.onLocationPermissionResult(ok)
        }

            8 -> {
            val r = o as ActivityResult
            val act = activity
            if (act.hasLocationPermission()) act.onLocationPermissionResult(true)
        }

            else -> {
            val r = o as Map<String, Boolean>
            val act = activity
            val pending = act.pendingGeolocation
            // Cleared before invoking, so the callback fires at most once; the last argument false
            // asks WebView not to keep the choice.
            act.pendingGeolocation = null
            if (pending != null) {
                val callback = pending.second as GeolocationPermissions.Callback?
                callback?.invoke(pending.first as String?, act.hasLocationPermission(), false)
            }
        }
        }
    }
}
