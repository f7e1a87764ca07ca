/*
 * Invoking it finishes the bridge's activity and removes its task from the recents list.
 */
package br.com.alvolio.entrega

class FinishTaskAction(private val bridge: NativeAppBridge) : () -> Unit {
    override fun invoke() {
        bridge.activity.finishAndRemoveTask()
    }
}
