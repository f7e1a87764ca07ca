// Stand-in for GMS TaskCompletionSource, its Task and Tasks.await; a java.util.concurrent.CountDownLatch holds completion.
package com.google.android.gms.tasks

import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutionException

class TaskCompletionSource {
    @JvmField val task = Task()

    fun setResult(value: Any?) = task.setResult(value)

    fun trySetResult(value: Any?): Boolean = task.trySetResult(value)

    fun setException(e: Exception) = task.setException(e)
}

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

    /**
     * Blocks on any thread; Tasks.await throws IllegalStateException when called on the main
     * thread.
     */
    fun await(): Any? {
        done.await()
        exception?.let { throw ExecutionException(it) }
        return result
    }
}

object Tasks {
    /** Blocks until the task completes; its failure is thrown as ExecutionException. */
    @JvmStatic
    fun await(task: Task): Any? = task.await()
}
