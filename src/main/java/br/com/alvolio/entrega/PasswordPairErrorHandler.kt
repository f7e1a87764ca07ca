/*
 * Error callback for login-and-password pairing. tryRecover gets the first chance, with
 * PasswordChangeCallback to resubmit the same novaSenha. If recovery declines, busy is cleared.
 * When the API demands a password change, a dialog for choosing a new password opens. For any
 * other error, a Portuguese message chosen from the error is shown.
 */
package br.com.alvolio.entrega

import android.app.AlertDialog
import android.widget.LinearLayout
import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

class PasswordPairErrorHandler(
    private val activity: PairingActivity,
    private val novaSenha: String?,
) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        if (!activity.tryRecover(PasswordChangeCallback(activity, novaSenha), throwable)) {
            activity.setBusy(false)
            // Only this API code opens the dialog; any other ApiException falls through to the
            // message table.
            if (throwable is ApiException && throwable.code == "PASSWORD_CHANGE_REQUIRED") {
                val content = LinearLayout(activity)
                content.orientation = LinearLayout.VERTICAL
                // Padding is converted with activity.dp, so it scales with screen density; the
                // bottom padding is zero.
                content.setPadding(activity.dp(24), activity.dp(8), activity.dp(24), 0)
                val newPasswordInput = activity.createInputField(content, "Senha nova (8 ou mais)")
                val repeatPasswordInput = activity.createInputField(content, "Repita a senha nova")
                val builder = AlertDialog.Builder(activity)
                builder.setTitle("Crie sua senha")
                builder.setMessage("A senha que você recebeu é provisória. Crie a sua — é ela que você vai usar daqui pra frente.")
                builder.setView(content)
                // Both buttons are created without listeners. The two input fields and the dialog
                // itself go to PairingDialogShowListener, which is set before show.
                builder.setPositiveButton("Salvar e entrar", null)
                builder.setNegativeButton("Cancelar", null)
                val dialog = builder.create()
                dialog.setOnShowListener(
                    PairingDialogShowListener(
                        newPasswordInput,
                        repeatPasswordInput,
                        activity,
                        dialog
                    )
                )
                dialog.show()
                // Returning here skips the message table, because the dialog takes its place.
                return
            }
            val message = when {
                // Order matters: status 429 is checked before the network types, and SSLException
                // sits above IOException because it is a subclass. For example, a 429 shows the
                // wait text even when the exception carries its own message.
                throwable is ApiException && throwable.status == 429 -> "Muitas tentativas. Espere 1 minuto e tente de novo."
                throwable is UnknownHostException -> "Sem internet agora. Ligue os dados ou o Wi-Fi e tente de novo."
                throwable is ConnectException || throwable is SocketTimeoutException || throwable is NoRouteToHostException || throwable is PortUnreachableException -> "Não deu pra falar com o Acme agora. Confira sua internet e tente de novo."
                throwable is SSLException -> "A conexão com o Acme não pôde ser verificada. Confira a data e a hora do aparelho e tente de novo."
                throwable is IOException -> "A internet caiu no meio do caminho. Tente de novo."
                else -> throwable.message ?: "Não foi possível entrar agora."
            }
            activity.showMessage(message)
        }
    }
}
