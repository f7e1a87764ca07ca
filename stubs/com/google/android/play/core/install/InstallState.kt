// Stand-in for Play Core's InstallState: the install status an AppUpdateManager hands to its listeners.
package com.google.android.play.core.install

class InstallState(private val status: Int) {
    fun installStatus(): Int = status
}
