/*
 * Invoking it asks the bridge to activate the screen in foreground, passing true.
 */
package br.com.alvolio.entrega

class ActivateScreenAction(private val bridge: NativeAppBridge) : () -> Unit {
    override fun invoke() {
        bridge.activateScreenInForeground(true)
    }
}
