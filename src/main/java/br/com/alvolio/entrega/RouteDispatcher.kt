/*
 * Hands a NativeRouteRequest to MainActivity as CallbackDispatchRunnable kind 12, run on the UI
 * thread from any caller.
 */
package br.com.alvolio.entrega

import app.sync.tasks.CallbackDispatchRunnable

class RouteDispatcher(private val activity: MainActivity) : (NativeRouteRequest) -> Unit {
    override fun invoke(route: NativeRouteRequest) {
        activity.runOnUiThread(
            CallbackDispatchRunnable(
                activity,
                12,
                route
            )
        )
    }
}
