package br.com.alvolio.entrega

import functions.NoArgFunction
import core.UnitResult

/**
 * Opens the site's "/politicas" path and always returns the unit result.
 */
class PairingPrivacyAction(private val activity: PairingActivity) : NoArgFunction {
    override fun invoke(): Any {
        PairingActivity.openSitePath(activity, "/politicas")
        return UnitResult.INSTANCE
    }
}
