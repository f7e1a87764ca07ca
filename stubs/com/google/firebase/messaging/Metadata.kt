// Stand-in for Firebase Messaging's Metadata; hands on to PackageManager.getPackageInfo for the GMS and app versions.
package com.google.firebase.messaging

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

class Metadata(private val context: Context) {
    /** Filled by populateAppVersionInfo(). */
    @JvmField
    var appVersionName: String? = null
    private var versionCode: String? = null

    private fun info(packageName: String): PackageInfo? =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    /** 0 without GMS. */
    @Suppress("DEPRECATION")
    fun getGmsVersionCode(): Int = info("com.google.android.gms")?.versionCode ?: 0

    @Synchronized
    fun getAppVersionCode(): String? {
        if (versionCode == null) populateAppVersionInfo()
        return versionCode
    }

    @Suppress("DEPRECATION")
    @Synchronized
    fun populateAppVersionInfo() {
        val info = info(context.packageName)
        // Here a missing package resets both fields to null, while Firebase leaves the earlier
        // values in place.
        versionCode = info?.versionCode?.toString()
        appVersionName = info?.versionName
    }
}
