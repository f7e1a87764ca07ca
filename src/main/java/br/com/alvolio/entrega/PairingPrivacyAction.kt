/*
 * No-argument action that opens the site path "/politicas" through PairingActivity.openSitePath
 * and returns Unit.
 */
package br.com.alvolio.entrega

class PairingPrivacyAction(private val activity: PairingActivity) : () -> Any {
    override fun invoke(): Any {
        PairingActivity.openSitePath(activity, "/politicas")
        return Unit
    }
}
