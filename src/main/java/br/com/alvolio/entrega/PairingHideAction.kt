package br.com.alvolio.entrega

import functions.NoArgFunction
import core.UnitResult

class PairingHideAction(private val activity: PairingActivity) : NoArgFunction {
    override fun invoke(): Any {
        // Hides the panel and returns the unit result, as NoArgFunction requires.
        activity.setPanelVisible(false)
        return UnitResult.INSTANCE
    }
}
