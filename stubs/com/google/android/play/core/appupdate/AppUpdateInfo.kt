// Stand-in for Play Core's AppUpdateInfo: the values an AppUpdateManager check answers with.
package com.google.android.play.core.appupdate

import com.google.android.play.core.install.model.InstallStatus

class AppUpdateInfo @JvmOverloads constructor(
    private val availability: Int,
    private val versionCode: Int = 0,
    private val status: Int = InstallStatus.UNKNOWN,
    private val allowedTypes: Set<Int> = emptySet(),
) {
    fun updateAvailability(): Int = availability

    fun availableVersionCode(): Int = versionCode

    fun installStatus(): Int = status

    fun isUpdateTypeAllowed(type: Int): Boolean = type in allowedTypes
}
