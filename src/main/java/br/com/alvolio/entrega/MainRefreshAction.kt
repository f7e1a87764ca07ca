/*
 * Runs MainActivityTask with kind 6 on the activity's UI thread, from any caller thread.
 */
package br.com.alvolio.entrega

class MainRefreshAction(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        activity.runOnUiThread(MainActivityTask(activity, 6))
    }
}
