// Stand-in for FirebaseInstallations and its token result; answers completed GMS tasks with the id and token it holds.
package com.google.firebase.installations

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.TaskCompletionSource

class FirebaseInstallations(@JvmField val id: String, @JvmField val token: String?) {
    fun getId(): Task = TaskCompletionSource().apply { setResult(id) }.task

    /**
     * Takes no forceRefresh flag, unlike FirebaseInstallations.getToken(boolean).
     */
    fun getToken(): Task = TaskCompletionSource().apply { setResult(InstallationTokenResult(token)) }.task
}

class InstallationTokenResult(@JvmField val token: String?)
