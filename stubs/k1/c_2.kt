// Stand-in for FirebaseInstallations (k1.c_2) and its token result (k1.a_2); answers completed GMS tasks with the id and token it holds.
package k1

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class c_2(@JvmField val id: String, @JvmField val token: String?) {
    /** getId. */
    fun c(): Task = TaskCompletionSource().apply { setResult(id) }.task

    /** getToken. */
    fun d(): Task = TaskCompletionSource().apply { setResult(a_2(token)) }.task
}

class a_2(@JvmField val a: String?)
