// Stand-in for kotlinx DispatchedContinuation and ThreadContext helpers; delegates to the wrapped stdlib Continuation and kotlinx ThreadContextElement.
package app.coroutines.internal

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.ThreadContextElement

class DispatchedContinuation<T>(
    @JvmField val continuation: Continuation<T>,
    /** countOrElement: the context's thread element, or null when it has none. */
    @JvmField val contextElement: Any?,
) : Continuation<T> by continuation

@Suppress("UNCHECKED_CAST")
object ThreadContexts {
    /** NO_THREAD_ELEMENTS. */
    @JvmField
    val noElements = Any()

    @JvmStatic
    fun update(context: CoroutineContext, element: Any?): Any? {
        // A count or null skips every element; kotlinx looks the elements up and updates each one.
        val threadElement = element as? ThreadContextElement<Any?> ?: return noElements
        return threadElement.updateThreadContext(context)
    }

    @JvmStatic
    fun restore(context: CoroutineContext, oldState: Any?) {
        if (oldState === noElements) return
        context.fold(Unit) { _, e -> (e as? ThreadContextElement<Any?>)?.restoreThreadContext(context, oldState) }
    }
}
