/*
 * Zero-argument callback that turns pairing off on the given PairingActivity.
 */
package br.com.alvolio.entrega

import kotlin.jvm.internal.Lambda

class PairingDisableAction(private val activity: PairingActivity) : Lambda<Unit>(0), () -> Unit {
    override fun invoke() = activity.setPairingEnabled(false)
}
