/*
 * Invoking it calls the bridge's matarOtherProcessesDoApp with no arguments.
 */
package br.com.alvolio.entrega

class StopProcessesAction(private val bridge: NativeAppBridge) : () -> Unit {
    override fun invoke() {
        bridge.matarOtherProcessesDoApp()
    }
}
