/*
 * Error callback for code pairing in PairingActivity. It first lets tryRecover handle the failure.
 * Otherwise it clears the busy state and shows a Portuguese message chosen by exception type.
 */
package br.com.alvolio.entrega

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

class PairErrorHandler(private val activity: PairingActivity) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        // Recovery goes first and may retry submitCode. Busy is cleared and a message shown only
        // when recovery declines.
        if (!activity.tryRecover(PairingResultHandler(activity), throwable)) {
            activity.setBusy(false)
            // Branches are tested in order, so specific IOException subclasses win over the
            // generic one. For example, a SocketTimeoutException gets the connection message, not
            // the dropped-connection one. SSLException is also an IOException, so it must stay
            // above that branch.
            val message = when (throwable) {
                is UnknownHostException -> "Sem internet agora. Ligue os dados ou o Wi-Fi e tente de novo."
                is ConnectException, is SocketTimeoutException, is NoRouteToHostException, is PortUnreachableException -> "Não deu pra falar com o Acme agora. Confira sua internet e tente de novo."
                is SSLException -> "A conexão com o Acme não pôde ser verificada. Confira a data e a hora do aparelho e tente de novo."
                is IOException -> "A internet caiu no meio do caminho. Tente de novo."
                else -> throwable.message ?: "Não foi possível vincular este aparelho."
            }
            activity.showMessage(message)
        }
    }
}
