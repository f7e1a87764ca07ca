/*
 * Action that finishes the held MobileActionActivity when invoked.
 */
package br.com.alvolio.entrega

class FinishActivityAction(private val activity: MobileActionActivity) : () -> Unit {
    override fun invoke() {
        activity.finish()
    }
}
