/*
 * Global layout listener that asks PairingActivity.adjustDecorLayout to handle the activity's
 * decor view on every layout pass.
 */
package br.com.alvolio.entrega

import android.view.ViewTreeObserver

class KeyboardLayoutListener(private val activity: PairingActivity) : ViewTreeObserver.OnGlobalLayoutListener {
    override fun onGlobalLayout() {
        PairingActivity.adjustDecorLayout(activity.window.decorView)
    }
}
