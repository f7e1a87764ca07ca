// Stand-in for Firebase components' OptionalProvider (components.TileSources) and LazySet (components.DeferredHolder); hold Firebase Provider values.
package components

import com.google.firebase.inject.Provider

class TileSources(@JvmField var handler: Any?, @JvmField var delegate: Provider) : Provider {
    override fun get(): Any? = delegate.get()

    companion object {
        /** The delegate before provide() ran. */
        @JvmField
        val EMPTY = Provider { null }
    }
}

class DeferredHolder(@JvmField val values: MutableSet<Any?>?) {
    /** Providers that arrived before the values existed. */
    @JvmField
    val pending: MutableSet<Provider> = HashSet()
}
