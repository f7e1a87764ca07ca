/*
 * Turns a pairing failure into a message shown on PairingActivity. An API 401 instead clears the
 * stored device token and asks for the device to be paired again.
 */
package br.com.alvolio.entrega

import java.io.IOException
import java.net.ConnectException
import java.net.NoRouteToHostException
import java.net.PortUnreachableException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException

class PairingErrorHandler(private val activity: PairingActivity) : (Throwable) -> Unit {
    /**
     * Traduz excecao de rede/verificacao em mensagem para o operador.
     * Em 401, limpa o token local e pede novo vinculo.
     */
    override fun invoke(error: Throwable) {
        // Branches are tested in order, and the socket and SSL exceptions are IOException
        // subclasses. They must stay above the general IOException case, or they would get its
        // text.
        val message = when {
            error is ApiException && error.status == 401 -> {
                activity.credentialStore.clearDeviceToken()
                activity.showMessage("Este aparelho foi desconectado. Vincule novamente este aparelho.")
                // This returns early because this case has already shown its own message.
                return
            }
            error is UnknownHostException ->
                "Sem internet agora. Ligue os dados ou o Wi-Fi e tente de novo."
            error is ConnectException || error is SocketTimeoutException ||
                error is NoRouteToHostException || error is PortUnreachableException ->
                "Não deu pra falar com o HBX agora. Confira sua internet e tente de novo."
            error is SSLException ->
                "A conexão com o HBX não pôde ser verificada. Confira a data e a hora do aparelho e tente de novo."
            error is IOException ->
                "A internet caiu no meio do caminho. Tente de novo."
            else -> error.message ?: "Não foi possível conectar ao HBX."
        }
        activity.showMessage(message)
    }
}
