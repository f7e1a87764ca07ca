// Stand-in for FirebaseInstallations (k1.c_2) and its token result (k1.a_2); answers completed CompletionCallback tasks with the id and token it holds.
package k1

import completion.CompletionCallback

class c_2(@JvmField val id: String, @JvmField val token: String?) {
    /** getId. */
    fun c(): CompletionCallback.Task = CompletionCallback().apply { setResult(id) }.task

    /** getToken. */
    fun d(): CompletionCallback.Task = CompletionCallback().apply { setResult(a_2(token)) }.task
}

class a_2(@JvmField val a: String?)
