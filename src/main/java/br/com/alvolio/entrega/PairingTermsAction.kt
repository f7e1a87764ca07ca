/*
 * No-argument action that opens "/termos" through PairingActivity.openSitePath and returns Unit.
 */
package br.com.alvolio.entrega

class PairingTermsAction(private val activity: PairingActivity) : () -> Any {
    override fun invoke(): Any {
        PairingActivity.openSitePath(activity, "/termos")
        return Unit
    }
}
