// Stand-in for kotlin's UNINITIALIZED_VALUE and InitializedLazyImpl; a sentinel object and a kotlin.Lazy holding a known value.
package core

object UninitializedValue

class InitializedLazy<out T>(override val value: T) : Lazy<T>, java.io.Serializable {
    override fun isInitialized(): Boolean = true

    override fun toString(): String = value.toString()
}
