package br.com.alvolio.entrega

import functions.NoArgFunction

/** Devolve a raiz do layout da [MainActivity]. */
class MainRootLayoutAction(private val activity: MainActivity) : NoArgFunction {
    /**
     * Reads activity.root at each call rather than caching it.
     */
    override fun invoke(): Any {
        return activity.root
    }
}
