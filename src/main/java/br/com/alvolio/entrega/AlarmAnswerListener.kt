/*
 * Click handler for the alarm screen: kind 0 sends the "responder" answer, and any other kind
 * sends "entendi".
 */
package br.com.alvolio.entrega

import android.view.View

class AlarmAnswerListener(
    private val host: MissaoAlarmeActivity,
    private val kind: Int
) : View.OnClickListener {
    override fun onClick(view: View?) {
        when (kind) {
            0 -> host.enviarResposta("responder")
            else -> host.enviarResposta("entendi")
        }
    }
}
