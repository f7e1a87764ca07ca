package br.com.alvolio.entrega


/** Devolve a raiz do layout da [MainActivity]. */
class MainRootLayoutAction(private val activity: MainActivity) : () -> Any {
    /**
     * Reads activity.root at each call rather than caching it.
     */
    override fun invoke(): Any {
        return activity.root
    }
}
