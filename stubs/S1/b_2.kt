// Stand-in for Firebase Messaging's preferences helper and GMS Tasks.await (S1.b_2); hand on to SharedPreferences and CompletionCallback.Task.
package S1

import android.content.Context
import android.content.SharedPreferences
import completion.CompletionCallback

object b_2 {
    @JvmStatic
    fun u(context: Context): SharedPreferences = context.getSharedPreferences("com.google.firebase.messaging", 0)

    /** Blocks until the task completes; its failure is thrown as ExecutionException. */
    @JvmStatic
    fun a(task: CompletionCallback.Task): Any? = task.await()
}
