// Stand-in for Firebase components' OptionalProvider (components.TileSources) and LazySet (components.DeferredHolder); hold inject.ProviderCallback values.
package components

import inject.ProviderCallback

class TileSources(@JvmField var handler: Any?, @JvmField var delegate: ProviderCallback) : ProviderCallback {
    override fun get(): Any? = delegate.get()

    companion object {
        /** The delegate before provide() ran. */
        @JvmField
        val EMPTY = ProviderCallback { null }
    }
}

class DeferredHolder(@JvmField val values: MutableSet<Any?>?) {
    /** Providers that arrived before the values existed. */
    @JvmField
    val pending: MutableSet<ProviderCallback> = HashSet()
}
