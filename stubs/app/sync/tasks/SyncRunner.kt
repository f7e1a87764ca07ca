// Stand-in for ProfileInstaller.writeProfile and its direct executor (SyncListener); no ART profile exists off-device, so nothing is written.
package app.sync.tasks

import android.content.Context
import java.util.concurrent.Executor

object SyncRunner {
    /** ProfileInstaller's empty diagnostics callback. */
    @JvmField
    val defaultMode: Any? = null

    /** writeProfile: the host has no ART profile to install, so there is nothing to write. */
    @JvmStatic
    fun start(context: Context, executor: SyncListener, diagnostics: Any?, force: Boolean) {
    }
}

/** Executor that runs each task on the calling thread (Runnable::run). */
class SyncListener(@JvmField val kind: Int) : Executor {
    override fun execute(command: Runnable) = command.run()
}
