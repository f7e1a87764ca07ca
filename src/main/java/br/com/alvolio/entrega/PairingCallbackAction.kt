/*
 * Action that passes the held activity to PairingActivity.handleCallback when invoked.
 */
package br.com.alvolio.entrega

class PairingCallbackAction(private val activity: PairingActivity) : () -> Unit {
    override fun invoke() { PairingActivity.handleCallback(activity) }
}
