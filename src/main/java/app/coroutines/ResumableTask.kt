/*
 * Resumes the continuation inside delegate when run on a scheduler. It installs that
 * continuation's thread context, takes the state once, and picks cancellation, failure or success
 * for the resume before restoring the context. Subclasses supply delegate and takeState, and can
 * override how a state maps to a failure or a value and what happens on cancellation. Any
 * throwable escaping run is reported through handleFatalException instead of reaching the
 * scheduler. That includes a delegate that is not a DispatchedContinuation.
 */
package app.coroutines

import app.coroutines.internal.DispatchedContinuation
import app.coroutines.internal.ThreadContexts
import app.errors.FatalCoroutineError
import app.scheduling.SchedulerTask
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation

/**
 * Scheduled task that resumes the continuation wrapped by [delegate] with the state from [takeState].
 */
abstract class ResumableTask(
    @JvmField var resumeMode: Int
) : SchedulerTask(0L, false) {
    abstract val delegate : Continuation<*>
    /**
     * Called exactly once per run, before the resume is chosen.
     */
    abstract fun takeState() : Any?

    open fun getExceptionalResult(state: Any?): Throwable? = (state as? ProofImage)?.cause
    /**
     * By default the state itself is the success value.
     */
    open fun getSuccessfulResult(state: Any?): Any? = state
    open fun onCancellation(cause: CancellationException?) {}

    /**
     * Wraps the error in FatalCoroutineError and passes it to CoroutineSupport.handleException
     * with the delegate's context.
     */
    fun handleFatalException(exception: Throwable) {
        CoroutineSupport.handleException(
            FatalCoroutineError(
                "Fatal exception in coroutines machinery for $this. " +
                        "Please read KDoc to 'handleFatalException' method and report this incident to maintainers",
                exception
            ),
            delegate.context
        )
    }

    final override fun run() {
        try {
            val dispatched = delegate as DispatchedContinuation<*>
            val continuation = dispatched.continuation
            val contextElement = dispatched.contextElement
            val context = continuation.context
            val oldValue = ThreadContexts.update(context, contextElement)
            var job: Job? = null
            // An undispatched completion is looked up only when the context update returned
            // something other than noElements.
            val undispatched = if (oldValue !== ThreadContexts.noElements) {
                CoroutineSupport.undispatchedCompletion(continuation, context, oldValue)
            } else {
                null
            }
            try {
                val resumeContext = continuation.context
                val jobState = takeState()
                val exceptionalResult = getExceptionalResult(jobState)
                // The job is consulted only for resume modes 1 and 2, and only when the state
                // holds no exception. A failure state is therefore never turned into a
                // cancellation.
                if (exceptionalResult == null && (resumeMode == 1 || resumeMode == 2)) {
                    job = resumeContext[JobElement.key] as Job?
                }
                // Example: with mode 1, a success state and a cancelled job, onCancellation
                // receives the job's cancellation exception and the continuation fails with it.
                // The taken state is dropped.
                if (job != null && !job.isActive) {
                    val cause = (job as BaseJob).cancellationException()
                    onCancellation(cause)
                    continuation.resumeWith(Result.failure(cause))
                } else if (exceptionalResult != null) {
                    continuation.resumeWith(Result.failure(exceptionalResult))
                } else {
                    continuation.resumeWith(getSuccessfulResult(jobState))
                }
            } catch (error: Throwable) {
                // Restore the thread context unless an undispatched coroutine keeps it
                if (undispatched == null || undispatched.clearThreadContext()) {
                    ThreadContexts.restore(context, oldValue)
                }
                throw error
            }
            // The context is kept in place when the undispatched completion reports that it must
            // not be cleared yet.
            if (undispatched == null || undispatched.clearThreadContext()) {
                ThreadContexts.restore(context, oldValue)
                return
            }
        } catch (error: Throwable) {
            handleFatalException(error)
        }
    }
}
