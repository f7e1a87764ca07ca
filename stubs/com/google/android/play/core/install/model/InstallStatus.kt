// Stand-in for Play Core's InstallStatus constants (Play's values).
package com.google.android.play.core.install.model

/**
 * Lacks InstallStatus's other states, such as DOWNLOADING and FAILED.
 */
object InstallStatus {
    const val UNKNOWN = 0
    const val DOWNLOADED = 11
}
