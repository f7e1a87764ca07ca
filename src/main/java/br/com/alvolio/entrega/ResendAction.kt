/*
 * Adapts a resend function into a no-argument action that always passes true.
 */
package br.com.alvolio.entrega

/** Ação "reenviar": chama `reenviar(true)`. */
internal class ResendAction(private val reenviar: (Boolean) -> Unit) : () -> Unit {
    override fun invoke() {
        reenviar(true)
    }
}
