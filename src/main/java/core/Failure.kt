/*
 * Wraps a Throwable as a serializable failure value; two Failures are equal when their exceptions
 * are equal, and the hash follows the exception.
 */
package core

/**
 * Holds the exception of a failed result.
 */
public class Failure(
    @JvmField public val exception: Throwable
) : java.io.Serializable {

    public override fun equals(other: Any?): Boolean = other is Failure && exception == other.exception
    public override fun hashCode(): Int = exception.hashCode()
    public override fun toString(): String = "Failure($exception)"
}
