// Stand-in for AbstractResolvableFuture's statics (also named futures.StateHolder); compare-and-set through java.util.concurrent.atomic.AtomicReferenceFieldUpdater.
package futures

import completion.PendingFuture
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

object FutureBase {
    /** Stored in place of a null result, since null means "not set". */
    @JvmField
    val NULL_VALUE = Any()

    @JvmField
    val atomicHelper = AtomicHelper()

    class AtomicHelper {
        private val updater: AtomicReferenceFieldUpdater<PendingFuture, Any> =
            AtomicReferenceFieldUpdater.newUpdater(PendingFuture::class.java, Any::class.java, "value")

        fun casValue(future: PendingFuture, expect: Any?, update: Any): Boolean = updater.compareAndSet(future, expect, update)

        fun compareAndSetValue(future: PendingFuture, expect: Any?, update: Any): Boolean = casValue(future, expect, update)
    }

    /** Wakes the threads waiting on the future once its value is set. */
    @JvmStatic
    fun complete(future: PendingFuture) {
        // Only notifies the future's monitor; AbstractResolvableFuture's complete also unparks
        // waiters and runs listeners.
        synchronized(future) { (future as Object).notifyAll() }
    }

    @JvmStatic
    fun postWrite(future: PendingFuture) = complete(future)
}

typealias StateHolder = FutureBase

/** AbstractResolvableFuture.Failure. */
class FutureFailure(@JvmField val exception: Throwable)
