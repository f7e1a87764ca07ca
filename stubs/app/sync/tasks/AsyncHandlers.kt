// Stand-in for HandlerCompat.createAsync under a made-up name; hands on to android.os.Handler.createAsync.
package app.sync.tasks

import android.os.Handler
import android.os.Looper

object AsyncHandlers {
    @JvmStatic
    fun createAsync(looper: Looper): Handler = Handler.createAsync(looper)
}
