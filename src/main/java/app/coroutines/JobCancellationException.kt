package app.coroutines

import java.util.concurrent.CancellationException

/**
 * Cancellation exception that carries the [job] it belongs to.
 * Its stack trace is always left empty.
 *
 * @param message the detail message
 * @param job the job this exception belongs to
 */
class JobCancellationException constructor(
    message: String?,
    cause: Throwable?,
    @Transient
    @JvmField val job: BaseJob) : CancellationException(message) {

    init {
        cause?.let { initCause(it) }
    }

    override fun equals(other: Any?): Boolean {
        if (other === this) return true
        // Equality covers message, job and cause, the same fields hashCode uses.
        return (other is JobCancellationException && other.message == message && other.job == job
                && other.cause == cause)
    }

    /**
     * Requires a non-null message, because message!! throws on null.
     */
    override fun hashCode(): Int =
        (message!!.hashCode() * 31 + job.hashCode()) * 31 +
                (cause?.hashCode() ?: 0)

    override fun toString(): String = super.toString() + "; job=$job"

    /**
     * No stack is captured, so the trace stays empty and creating one stays cheap.
     */
    override fun fillInStackTrace(): Throwable {
        stackTrace = emptyArray<StackTraceElement>()
        return this
    }
}
