/*
 * Retry callback that resubmits credentials with the stored novaSenha and the given busy flag.
 */
package br.com.alvolio.entrega

class PasswordChangeCallback(
    private val activity: PairingActivity,
    private val novaSenha: String?,
) : (Boolean) -> Unit {
    override fun invoke(isBusy: Boolean) {
        activity.submitCredentials(novaSenha, isBusy)
    }
}
