/*
 * Forwards delivered and total counts unchanged to the bridge's emitirMapaProgresso.
 */
package br.com.alvolio.entrega

class ProgressMapAction(private val bridge: NativeAppBridge) : (Long, Long) -> Unit {
    override fun invoke(entregues: Long, total: Long) {
        bridge.emitirMapaProgresso(entregues, total)
    }
}
