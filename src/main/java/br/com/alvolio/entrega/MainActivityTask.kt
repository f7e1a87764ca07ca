/*
 * Runs one deferred MainActivity step, picked by an integer code. Codes 1 through 5 first check
 * that the activity is neither finishing nor destroyed. Code 1 fades and slides the web view into
 * place, then chains code 3 to recolor the backgrounds once the animation ends. Code 5 reports
 * connectivity changes to the page as a DOM event.
 */
package br.com.alvolio.entrega

import android.content.Intent
import android.graphics.Color
import android.view.animation.DecelerateInterpolator

// Actions posted by MainActivity; [action] selects which one runs.
class MainActivityTask (val activity: MainActivity, val action: Int) : Runnable {
    override fun run() {
        when(action) {
            0 -> activity.onDeferredStart()
            // The && guard makes the script do nothing when the page has not defined the hook. The
            // end action queues code 3, so the recolor happens only after the view is fully shown.
            1 -> if (!activity.isFinishing && !activity.isDestroyed) {
                activity.webView.evaluateJavascript("window.HBXCenaComeca&&window.HBXCenaComeca()", null)
                activity.webView.animate()
                    .alpha(1f)
                    .translationX(0f)
                    .setInterpolator(DecelerateInterpolator(1.7f))
                    .setDuration(920)
                    .withEndAction(MainActivityTask(activity, 3))
                    .start()
            }
            2 -> if (!activity.isFinishing && !activity.isDestroyed) activity.recreate()
            3 -> if (!activity.isFinishing && !activity.isDestroyed) {
                // A darker shade is used when a banner is present, and the same color is applied
                // to both root and the optional background view.
                val color = if (activity.banner != null) "#080D17" else "#0B1020"
                activity.root.setBackgroundColor(Color.parseColor(color))
                activity.backgroundView?.setBackgroundColor(Color.parseColor(color))
            }
            4 -> if (!activity.isFinishing && !activity.isDestroyed) {
                // Passes next_pairing as false, and the zero transition arguments turn off the
                // switch animation.
                activity.startActivity(Intent(activity, ClosingActivity::class.java).putExtra("next_pairing", false))
                activity.overridePendingTransition(0, 0)
            }
            // Notifies the page only when the online state changed since the last check.
            5 -> if (activity.webView != null && !activity.isFinishing && !activity.isDestroyed) activity.getNetworkState().let { state -> if (state.validated != activity.lastConnected) {
                activity.lastConnected = state.validated
                // Example: validated true and unmetered false dispatch detail
                // {online:true,wifi:false}. Because lastConnected was just updated, a later check
                // with the same state sends nothing.
                activity.webView.evaluateJavascript("document.dispatchEvent(new CustomEvent('hbx:conexao',{detail:{online:${state.validated},wifi:${state.unmetered}}}));", null)
            } }
            // Only drops the stored pending task reference.
            6 -> activity.pendingTask = null
            7 -> activity.onDeferredCheck()
            else -> activity.reloadPage()
        }
    }
}
