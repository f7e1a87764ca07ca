/*
 * Handles a button press in a permission dialog. Kind 0 requests the notification permission
 * through the activity's permissionHelper. Any other kind opens the app settings and then finishes
 * the activity.
 */
package br.com.alvolio.entrega

import android.Manifest
import android.content.DialogInterface

class PermissionDialogClickListener(
    @JvmField val activity: NotificationPermissionActivity,
    @JvmField val kind: Int
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (kind) {
            0 -> {
                activity.permissionHelper.launch(Manifest.permission.POST_NOTIFICATIONS)
            }

            else -> {
                activity.openAppSettings()
                activity.finish()
            }
        }
    }
}
