// Stand-in for Play Core's InstallState: the install status an InstallStateUpdatedListener is told.
package com.google.android.play.core.install

/**
 * Only the status; InstallState also reports bytes downloaded, error code and package name.
 */
class InstallState(private val status: Int) {
    fun installStatus(): Int = status
}
