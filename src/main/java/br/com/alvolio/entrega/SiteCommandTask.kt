/*
 * Kind 0 tells the controller it is ready; any other kind retries auth at /hoje.
 */
package br.com.alvolio.entrega

class SiteCommandTask(private val owner: PairingController, private val kind: Int) : Runnable {
    override fun run() {
        when (kind) {
            0 -> owner.notifyReady()
            else -> owner.retryAuth("/hoje")
        }
    }
}
