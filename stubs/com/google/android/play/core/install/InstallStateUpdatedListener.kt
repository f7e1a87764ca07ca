// Stand-in for Play Core's InstallStateUpdatedListener; AppUpdateManager.emit calls it.
package com.google.android.play.core.install

fun interface InstallStateUpdatedListener {
    fun onStateUpdate(state: InstallState)
}
