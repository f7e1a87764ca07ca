/*
 * Checks the new-password dialog fields in order and submits the password only when all checks
 * pass.
 */
package br.com.alvolio.entrega

import android.view.View
import android.widget.EditText
import android.app.AlertDialog

class PasswordConfirmClickListener(
    private val newPassword: EditText,
    private val repeatPassword: EditText,
    private val activity: PairingActivity,
    private val dialog: AlertDialog
) : View.OnClickListener {
    /**
     * The first check that fails sets an error on its field, focuses that field and returns, so
     * the dialog stays open.
     */
    override fun onClick(v: View?) {
        val password = newPassword.text?.toString().orEmpty()
        val repeat = repeatPassword.text?.toString().orEmpty()
        // Length is counted in characters, so "abc12345" passes with exactly 8.
        if (password.length < 8) { newPassword.error = "Use 8 caracteres ou mais"; newPassword.requestFocus(); return }
        if (password != repeat) { repeatPassword.error = "As duas não são iguais"; repeatPassword.requestFocus(); return }
        // A missing temporary-password field compares as an empty string, which a password of 8 or
        // more characters can never equal.
        if (password == activity.tempPasswordInput?.text?.toString().orEmpty()) { newPassword.error = "Precisa ser diferente da provisória"; newPassword.requestFocus(); return }
        // The dialog is dismissed before submitCredentials is called with the new password.
        dialog.dismiss()
        activity.submitCredentials(password, false)
    }
}
