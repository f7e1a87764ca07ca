package br.com.alvolio.entrega

class PairingResultHandler(private val activity: PairingActivity) : (Boolean) -> Unit {
    override fun invoke(isBusy: Boolean) {
        // Handed to tryRecover, so a recovered attempt calls submitCode again.
        activity.submitCode(isBusy)
    }
}
