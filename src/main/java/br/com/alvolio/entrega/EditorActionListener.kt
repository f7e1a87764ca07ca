/*
 * Editor action listener for PairingActivity that submits when the keyboard's Done action fires.
 */
package br.com.alvolio.entrega

import android.view.KeyEvent
import android.widget.TextView

class EditorActionListener(private val activity: PairingActivity, private val mode: Int) : TextView.OnEditorActionListener {
    override fun onEditorAction(v: TextView?, i: Int, event: KeyEvent?): Boolean {
        // Mode 0 calls submitCode(false), and any other mode calls submitCredentials(null, false);
        // it returns true only for Done, so every other action is left to default handling.
        return if (mode == 0) {
            if (i == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                activity.submitCode(false); true
            } else false
        } else {
            if (i == android.view.inputmethod.EditorInfo.IME_ACTION_DONE) {
                activity.submitCredentials(null, false); true
            } else false
        }
    }
}
