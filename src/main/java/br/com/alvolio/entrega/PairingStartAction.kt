package br.com.alvolio.entrega

import functions.NoArgFunction
import core.UnitResult

/**
 * Adapts startPairing to NoArgFunction and always returns the unit result.
 */
class PairingStartAction(private val activity: PairingActivity) : NoArgFunction {
    override fun invoke(): Any {
        activity.startPairing()
        return UnitResult.INSTANCE
    }
}
