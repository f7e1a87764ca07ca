/*
 * Runs a UI step on an activity; only kind 11 does anything, casting target to OpeningActivity,
 * and other kinds are ignored.
 */
package support

import br.com.alvolio.entrega.OpeningActivity

/** UI steps that background work posts to an activity; [kind] selects the step. */
class ActivityTask(private val kind: Int, private val target: Any?) : Runnable {
    override fun run() {
        // 11: the opening screen's session request is starting.
        if (kind == 11) (target as OpeningActivity).showConnecting()
    }
}
