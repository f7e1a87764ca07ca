/*
 * Kind 0 restarts PairingController auth at its lastPath on click; any other kind submits
 * PairingActivity's form.
 */
package br.com.alvolio.entrega

import android.view.View

class PairingClickListener(private val kind: Int, private val target: Any?) : View.OnClickListener {
    override fun onClick(view: View) {
        if (kind == 0) {
            val controller = target as PairingController
            controller.startAuth(controller.lastPath)
            return
        }
        val activity = target as PairingActivity
        activity.submit()
    }
}
