// Stand-in for Play Core's InstallStateUpdatedListener; AppUpdateManager.registerListener takes it (no store, so no state arrives).
package com.google.android.play.core.install

fun interface InstallStateUpdatedListener {
    fun onStateUpdate(state: InstallState)
}
