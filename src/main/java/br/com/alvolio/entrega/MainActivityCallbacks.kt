/*
 * Serves MainActivity as a window-insets listener and as an activity-result callback, with the
 * branch picked by the mode given at construction. Insets set the view's padding from the system
 * bars and, while a keyboard target is set, the keyboard as well. In fullscreen the padding is
 * cleared instead. Each result branch casts the result to Boolean, ActivityResult or a permission
 * map, then updates activity flags and calls its permission, update or geolocation handlers.
 */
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
    /**
     * Both paths return the insets unchanged, so only this view's padding is affected.
     */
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
            // The pending request is cleared before it is answered, so it is answered at most
            // once; a grant covers only audio capture.
            val request = activity.pendingWebPermissionRequest
            activity.pendingWebPermissionRequest = null
            if (request != null) {
                if (r) request.grant(arrayOf(
                        PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                    )) else request.deny()
            }
        }

            1 -> {
            val r = o as Boolean
            // retryAfterGrant is read before it is reset, so the action is retried only when it
            // was armed and granted, and only after onPermissionResult has run.
            val wasArm = activity.retryAfterGrant && r
            activity.retryAfterGrant = false
            activity.onPermissionResult(r)
            if (wasArm) activity.retryPendingAction()
        }

            2 -> {
            val r = o as Boolean
            // Clearing the in-flight flag first lets a later request start; the background check
            // counts an already-held permission as granted.
            activity.permissionRequestInFlight = false
            if (r || activity.hasBackgroundPermission()) activity.onPermissionsGranted() else activity.onPermissionDenied()
        }

            3 -> {
            val r = o as ActivityResult
            // The result itself is ignored and both permissions are checked again; nothing is
            // called while either is missing.
            if (activity.hasLocationPermission() && activity.hasBackgroundPermission()) activity.onPermissionsGranted()
        }

            5 -> {
            val r = o as ActivityResult
            // Any result code other than RESULT_OK reports cancelled; success reports nothing
            // here.
            if (r.resultCode != Activity.RESULT_OK) activity.reportUpdateStatus("cancelled")
        }

            6 -> {
            val r = o as Map<String, Boolean>
            // The grant map is ignored; background permission is requested only once location
            // permission is held.
            activity.permissionRequestInFlight = false
            if (activity.hasLocationPermission()) activity.requestBackgroundPermission() else activity.onPermissionDenied()
        }

            7 -> {
            val r = o as Map<String, Boolean>
            val ok = activity.hasLocationPermission()
            // The dialog appears only when location is still missing, the reply came within 600 ms
            // of locationRequestedAt, no rationale is offered and no dialog is showing; a reply
            // 200 ms after the request qualifies.
            if (!ok && SystemClock.elapsedRealtime() - activity.locationRequestedAt < 600L &&
                !activity.shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION) &&
                activity.locationDialog?.isShowing != true) {
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("Localização bloqueada")
                builder.setMessage("Libere a localização do HBX nas configurações do Android.")
                builder.setPositiveButton("Abrir configurações", MainActivityClickListener(activity, 2))
                builder.setNegativeButton("Agora não", null)
                val dialog = builder.create()
                // Stored on the activity so the isShowing check above blocks a second dialog.
                activity.locationDialog = dialog
                dialog.setOnDismissListener(
                    DialogDismissListener(activity, dialog, 1),
                )
                dialog.show()
            }
            // Reported every time, whether or not the dialog appeared.
            activity.onLocationPermissionResult(ok)
        }

            8 -> {
            val r = o as ActivityResult
            if (activity.hasLocationPermission()) activity.onLocationPermissionResult(true)
        }

            else -> {
            // Mode 4 and any unlisted mode land here; the pending origin and callback are cleared,
            // then answered with the current location permission and false for retaining it.
            val r = o as Map<String, Boolean>
            val pending = activity.pendingGeolocation
            activity.pendingGeolocation = null
            if (pending != null) {
                val callback = pending.second as GeolocationPermissions.Callback?
                callback?.invoke(pending.first as String?, activity.hasLocationPermission(), false)
            }
        }
        }
    }
}
