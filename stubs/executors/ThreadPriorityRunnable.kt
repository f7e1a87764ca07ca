// Stand-in for Firebase's CustomThreadFactory settings; the thread priority and StrictMode policy applied before a task runs.
package executors

import android.os.StrictMode

class ThreadPriorityRunnable(@JvmField val priority: Int, @JvmField val threadPolicy: StrictMode.ThreadPolicy?)
