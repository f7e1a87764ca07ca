package br.com.alvolio.entrega

import android.view.ViewGroup

/** Devolve a raiz do layout da [MainActivity]. */
class MainRootLayoutAction(private val activity: MainActivity) : () -> ViewGroup {
    /**
     * Reads activity.root at each call rather than caching it.
     */
    override fun invoke(): ViewGroup {
        return activity.root
    }
}
