// Stand-in for GMS TaskCompletionSource and its Task (also named U0.i_2, app.completion.TaskCompletion, tasks.TaskSource); a java.util.concurrent.CountDownLatch holds completion.
package completion

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

open class CompletionCallback {
    @JvmField val task = Task()

    fun setResult(value: Any?) = task.setResult(value)

    /** trySetResult. */
    fun complete(value: Any?): Boolean = task.trySetResult(value)

    /** trySetResult. */
    fun c(value: Any?): Boolean = task.trySetResult(value)

    class Task {
        private val done = CountDownLatch(1)
        @Volatile private var result: Any? = null
        @Volatile private var exception: Exception? = null

        @Synchronized
        fun trySetResult(value: Any?): Boolean {
            if (done.count == 0L) return false
            result = value
            done.countDown()
            return true
        }

        fun setResult(value: Any?) {
            check(trySetResult(value)) { "Task is already complete" }
        }

        @Synchronized
        fun setException(e: Exception) {
            check(done.count != 0L) { "Task is already complete" }
            exception = e
            done.countDown()
        }

        /** Tasks.await: the result, or the failure wrapped in ExecutionException. */
        fun await(): Any? {
            done.await()
            exception?.let { throw ExecutionException(it) }
            return result
        }
    }
}
