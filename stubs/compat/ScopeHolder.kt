// Stand-in for AppCompat's SerialExecutor (compat.ScopeHolder); scheduleNext() hands the next queued task to the wrapped java.util.concurrent.Executor.
package compat

import java.util.ArrayDeque
import java.util.concurrent.Executor

class ScopeHolder(private val executor: Executor) {
    @JvmField val tasks = ArrayDeque<Runnable>()

    @Synchronized
    fun scheduleNext() {
        tasks.poll()?.let(executor::execute)
    }
}
