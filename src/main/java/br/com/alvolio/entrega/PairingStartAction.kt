package br.com.alvolio.entrega

/**
 * Adapts startPairing to a () -> Any that always returns Unit.
 */
class PairingStartAction(private val activity: PairingActivity) : () -> Any {
    override fun invoke(): Any {
        activity.startPairing()
        return Unit
    }
}
