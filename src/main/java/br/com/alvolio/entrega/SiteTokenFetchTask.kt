/*
 * Reads a site token through the controller's bridge and posts the Result to mainHandler.
 */
package br.com.alvolio.entrega

import app.sync.tasks.CallbackDispatchRunnable
import app.tasks.TaskRunnable

class SiteTokenFetchTask(
    private val owner: PairingController,
    private val query: String?,
    private val kind: Int,
) : Runnable {
    /**
     * runCatching wraps success or failure in a Result, so an exception reaches the main handler
     * instead of escaping run. Kind 0 sends tokenDoSite and query to TaskRunnable; other kinds
     * send tokenNovoDoSite(query) through CallbackDispatchRunnable 7.
     */
    override fun run() {
        if (kind == 0) {
            val token = runCatching { owner.bridge.tokenDoSite() }
            owner.mainHandler.post(TaskRunnable(owner, token, query, 1))
            return
        }
        val token = runCatching { owner.bridge.tokenNovoDoSite(query) }
        owner.mainHandler.post(
            CallbackDispatchRunnable(
                owner,
                7,
                token
            )
        )
    }
}
