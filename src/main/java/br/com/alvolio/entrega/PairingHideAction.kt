package br.com.alvolio.entrega

class PairingHideAction(private val activity: PairingActivity) : () -> Any {
    override fun invoke(): Any {
        // Hides the panel and returns Unit, as () -> Any requires.
        activity.setPanelVisible(false)
        return Unit
    }
}
