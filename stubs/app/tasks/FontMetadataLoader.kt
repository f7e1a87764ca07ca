// Stand-in for EmojiCompat's FontRequestMetadataLoader and its loader callback wrapper; the wrapper shuts its executor down once the callback ran.
package app.tasks

import app.loading.FontLoadCallback
import java.util.concurrent.Executor
import java.util.concurrent.ThreadPoolExecutor

abstract class FontMetadataLoader {
    @JvmField val lock = Any()
    @JvmField var executor: Executor? = null

    abstract fun load(callback: LoadCallbackWrapper)
}

class LoadCallbackWrapper(private val callback: FontLoadCallback, private val executor: ThreadPoolExecutor) : FontLoadCallback {
    override fun onFailed(throwable: Throwable) {
        try {
            callback.onFailed(throwable)
        } finally {
            executor.shutdown()
        }
    }
}
