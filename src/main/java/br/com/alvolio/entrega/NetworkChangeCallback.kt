/*
 * Collapses bursts of connectivity callbacks into a single run of the activity's
 * networkChangeTask, which runs only after 1500 ms pass with no further network event.
 */
package br.com.alvolio.entrega

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

// Reagenda a tarefa de mudança de rede, descartando a pendente, a cada evento de conectividade.
class NetworkChangeCallback(private val activity: MainActivity) : ConnectivityManager.NetworkCallback() {
    override fun onAvailable(network: Network) {
        activity.handler.removeCallbacks(activity.networkChangeTask)
        // For example, events at 0 ms and 1000 ms lead to one run of the task, at 2500 ms.
        activity.handler.postDelayed(activity.networkChangeTask, 1500L)
    }

    override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) {
        // Removing the task before posting it keeps at most one pending copy of the task on the
        // handler.
        activity.handler.removeCallbacks(activity.networkChangeTask)
        activity.handler.postDelayed(activity.networkChangeTask, 1500L)
    }

    override fun onLost(network: Network) {
        activity.handler.removeCallbacks(activity.networkChangeTask)
        activity.handler.postDelayed(activity.networkChangeTask, 1500L)
    }
}
