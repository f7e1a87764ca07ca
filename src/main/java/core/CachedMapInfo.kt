package core

/**
 * Represents a triple of values.
 */
public data class CachedMapInfo<out A, out B, out C>(val first: A, val second: B, val third: C) : java.io.Serializable {

    /**
     * Prints as "(a, 1, b)", without property names.
     */
    override fun toString(): String = "($first, $second, $third)"
}
