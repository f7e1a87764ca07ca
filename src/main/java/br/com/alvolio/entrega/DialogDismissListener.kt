/*
 * Clears MainActivity's reference to a dialog once it is dismissed. Action 0 targets the location
 * dialog slot, and any other value targets the tracking slot.
 */
package br.com.alvolio.entrega

import android.content.DialogInterface
import android.app.AlertDialog

class DialogDismissListener(
    private val activity: MainActivity,
    private val dialog: AlertDialog,
    private val action: Int
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface) {
        when (action) {
            0 -> {
                // The slot is cleared only if it still holds this dialog, so a late dismissal of a
                // replaced dialog leaves the newer one in place.
                if (activity.locationDialog == dialog) {
                    activity.locationDialog = null
                }
            }
            else -> {
                if (activity.trackingDialog == dialog) {
                    activity.trackingDialog = null
                }
            }
        }
    }
}
