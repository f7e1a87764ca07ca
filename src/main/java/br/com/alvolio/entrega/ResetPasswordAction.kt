/*
 * When invoked, opens the site's /reset-password path from the pairing activity.
 */
package br.com.alvolio.entrega

class ResetPasswordAction(private val activity: PairingActivity) : () -> Unit {
    override fun invoke() {
        PairingActivity.openSitePath(activity, "/reset-password")
    }
}
