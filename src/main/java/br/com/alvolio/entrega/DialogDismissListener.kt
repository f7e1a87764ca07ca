package br.com.alvolio.entrega

import android.content.DialogInterface
import g.g_2

class DialogDismissListener(
    private val activity: MainActivity,
    private val dialog: g_2,
    private val action: Int
) : DialogInterface.OnDismissListener {
    override fun onDismiss(dialogInterface: DialogInterface) {
        when (action) {
            0 -> {
                // The field is cleared only if it still points at this dialog, so dismissing an
                // older dialog keeps a newer one.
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
