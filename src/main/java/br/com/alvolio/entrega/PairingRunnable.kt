package br.com.alvolio.entrega

/**
 * Kind 0 hands value to the activity's payload handler.
 */
class PairingRunnable(private val activity: PairingActivity, private val value: String?, private val kind: Int) : Runnable {
    override fun run() {
        // the other kind only checks the value for blankness; the result is not used
        if (kind == 0) activity.handlePayload(value) else value?.isBlank()
    }
}
