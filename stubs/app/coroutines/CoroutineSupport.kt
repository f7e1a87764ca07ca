// Stand-in for kotlinx JobSupport/CoroutineExceptionHandler/DebugStrings helpers; hands on to kotlinx CoroutineExceptionHandler and stdlib Continuation.
package app.coroutines

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.CoroutineStackFrame
import kotlinx.coroutines.CoroutineExceptionHandler

object CoroutineSupport {
    /** EMPTY_ACTIVE: an active job state with no handlers. */
    @JvmField
    val emptyActive: UpdateInfo = object : UpdateInfo {
        override val isActive: Boolean get() = true
        override fun nodeList(): NodeList? = null
    }

    @JvmStatic
    fun hexAddress(value: Any): String = Integer.toHexString(System.identityHashCode(value))

    @JvmStatic
    fun handleException(exception: Throwable, context: CoroutineContext) {
        val handler = context[CoroutineExceptionHandler]
        // A handler that throws propagates from here; kotlinx catches that and reports both
        // errors.
        if (handler != null) {
            handler.handleException(context, exception)
        } else {
            val thread = Thread.currentThread()
            thread.uncaughtExceptionHandler?.uncaughtException(thread, exception)
        }
    }

    /** The undispatched coroutine up the caller frames of [continuation], if any. */
    @JvmStatic
    fun undispatchedCompletion(continuation: Continuation<*>, context: CoroutineContext, oldValue: Any?): UndispatchedCompletion? {
        // context and oldValue go unused; kotlinx needs the context's undispatched marker and
        // saves oldValue into the coroutine it finds.
        var frame = continuation as? CoroutineStackFrame
        while (frame != null) {
            if (frame is UndispatchedCompletion) return frame
            frame = frame.callerFrame
        }
        return null
    }
}

/** UndispatchedCoroutine: clearThreadContext() says whether the caller restores the thread context. */
interface UndispatchedCompletion {
    fun clearThreadContext(): Boolean
}

/** Continuation.resume(value) in the form the merged code calls it: resumeWith(value). */
@Suppress("UNCHECKED_CAST")
fun Continuation<*>.resumeWith(value: Any?) = (this as Continuation<Any?>).resumeWith(Result.success(value))
