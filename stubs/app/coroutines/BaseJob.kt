// Stand-in for kotlinx JobSupport and its Job/Incomplete/DisposableHandle/NodeList/CompletedExceptionally types; state kept in one atomic field.
package app.coroutines

import app.coroutines.internal.LockFreeLinkedListNode
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater
import kotlin.coroutines.CoroutineContext

interface Job : CoroutineContext.Element {
    val isActive: Boolean
}

object JobElement {
    @JvmField
    val key: CoroutineContext.Key<Job> = object : CoroutineContext.Key<Job> {}
}

/** Incomplete job state. */
interface UpdateInfo {
    val isActive: Boolean
    fun nodeList(): NodeList?
}

/** DisposableHandle. */
interface UnlinkableHandle {
    fun unlinkFromParent()
}

class NodeList : LockFreeLinkedListNode(), UpdateInfo {
    override val isActive: Boolean get() = true
    override fun nodeList(): NodeList = this
}

/** CompletedExceptionally. */
open class ProofImage(@JvmField val cause: Throwable)

abstract class BaseJob : Job {
    /**
     * A job here always starts active; kotlinx starts a lazy job in its new, inactive state.
     */
    @Volatile
    @JvmField
    var state: Any? = CoroutineSupport.emptyActive

    override val key: CoroutineContext.Key<*> get() = JobElement.key

    override val isActive: Boolean get() = (state as? UpdateInfo)?.isActive == true

    /**
     * A job that is still cancelling throws here too; kotlinx's JobSupport returns its root cause
     * as a cancellation exception instead.
     */
    fun cancellationException(): CancellationException = when (val s = state) {
        is UpdateInfo -> throw IllegalStateException("Job is still new or active: $this")
        is ProofImage -> s.cause as? CancellationException ?: JobCancellationException("Job was cancelled", s.cause, this)
        else -> JobCancellationException("Job has completed normally", null, this)
    }

    companion object {
        @JvmField
        val stateUpdater: AtomicReferenceFieldUpdater<BaseJob, Any> =
            AtomicReferenceFieldUpdater.newUpdater(BaseJob::class.java, Any::class.java, "state")
    }
}
