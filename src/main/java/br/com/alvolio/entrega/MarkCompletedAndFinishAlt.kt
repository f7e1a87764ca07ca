/*
 * Action that sets the activity's completed flag, reports a "completed" status with the elapsed
 * seconds and value, and then finishes the activity.
 */
package br.com.alvolio.entrega

class MarkCompletedAndFinishAlt(private val activity: MobileActionActivity, private val value: String?, private val elapsedSeconds: Int) : () -> Unit {
    override fun invoke() {
        activity.completed = true
        MobileActionsHelper.reportStatus(activity, activity.actionId, "completed", elapsedSeconds, value); activity.finish()
    }
}
