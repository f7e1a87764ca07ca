package core

/**
 * Represents a pair of values.
 */
public data class KeyValue<out A, out B>(val first: A, val second: B) : java.io.Serializable {

    /**
     * Prints as "(a, 1)", without property names.
     */
    override fun toString(): String = "($first, $second)"
}
