/*
 * Runs MainActivityTask with kind 8 on the activity's UI thread, from any caller thread.
 */
package br.com.alvolio.entrega

class MainReloadAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread(MainActivityTask(activity, 8))
    }
}
