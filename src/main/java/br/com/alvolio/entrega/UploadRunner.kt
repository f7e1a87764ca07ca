/*
 * Starts one upload task of the given kind on a single background thread. compareAndSet lets only
 * the first of concurrent callers submit, and later calls return at once while the flag is still
 * set.
 */
package br.com.alvolio.entrega

import android.content.Context
import app.sync.tasks.SyncTask
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** One upload run at a time on its own thread: SyncTask [kind], which clears [inProgress] when done. */
class UploadRunner(private val kind: Int) {
    @JvmField val inProgress = AtomicBoolean(false)
    private val executor = Executors.newSingleThreadExecutor()

    fun start(ctx: Context) {
        if (inProgress.compareAndSet(false, true)) executor.execute(SyncTask(ctx.applicationContext, kind))
    }
}
