package br.com.alvolio.entrega

import android.view.View

/**
 * Clique dos botões da tela de chegada: modos 0/1 → [ChegadaActivity.confirm]; demais → cancela
 * a tarefa agendada da parada no [RotaService] e encerra a tela.
 */
internal class ChegadaClickListener(
    private val activity: ChegadaActivity,
    private val mode: Int,
) : View.OnClickListener {
    override fun onClick(v: View) {
        when (mode) {
            0 -> activity.confirm()

            1 -> activity.confirm()

            else -> {
                // The stop's pending task is taken out of rotaPendentes and unposted, so it never
                // runs after this screen closes; without a running service nothing is cancelled,
                // but cleanup and finish still happen. A dismissed stop is no longer handed to the
                // next main screen either.
                val paradaId = activity.paradaId
                ActiveRouteState.pendingArrivals.remove(paradaId)
                val service = RotaService.instance
                if (service != null) {
                    val runnable = service.rotaPendentes.remove(paradaId)
                    if (runnable != null) {
                        service.handler.removeCallbacks(runnable)
                    }
                }
                activity.cleanUp()
                activity.finish()
            }
        }
    }
}
