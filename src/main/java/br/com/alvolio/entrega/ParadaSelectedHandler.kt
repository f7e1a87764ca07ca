/*
 * Forwards a selected paradaId to MainActivity as CallbackDispatchRunnable kind 13, run on the UI
 * thread from any caller.
 */
package br.com.alvolio.entrega

import app.sync.tasks.CallbackDispatchRunnable

class ParadaSelectedHandler(private val activity: MainActivity) : (String) -> Unit {
    override fun invoke(paradaId: String) {
        activity.runOnUiThread(
            CallbackDispatchRunnable(
                activity,
                13,
                paradaId
            )
        )
    }
}
