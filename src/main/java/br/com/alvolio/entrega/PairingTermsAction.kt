package br.com.alvolio.entrega

import functions.NoArgFunction
import core.UnitResult

/**
 * Opens the site's "/termos" path and always returns the unit result.
 */
class PairingTermsAction(private val activity: PairingActivity) : NoArgFunction {
    override fun invoke(): Any {
        PairingActivity.openSitePath(activity, "/termos")
        return UnitResult.INSTANCE
    }
}
