package br.com.alvolio.entrega

import android.app.AlertDialog
import android.content.DialogInterface
import android.widget.EditText

/** Once the "Crie sua senha" dialog shows, its positive button checks the new password first. */
class PairingDialogShowListener(
    private val newPassword: EditText,
    private val repeatPassword: EditText,
    private val activity: PairingActivity,
    private val dialog: AlertDialog,
) : DialogInterface.OnShowListener {
    override fun onShow(d: DialogInterface?) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
            ?.setOnClickListener(PasswordConfirmClickListener(newPassword, repeatPassword, activity, dialog))
    }
}
