/*
 * One-time login hand-off: nonce to match, token and escopo to store, destino to open.
 */
package br.com.alvolio.entrega

data class PendingEntry(val nonce: String, val token: String, val destino: String, val escopo: String) {
    override fun toString(): String = "EntradaPendente(nonce=$nonce, token=$token, destino=$destino, escopo=$escopo)"
}
