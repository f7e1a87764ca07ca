// Stand-in for Firebase Messaging's Metadata (B.e); hands on to PackageManager.getPackageInfo for the GMS and app versions.
package B

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager

class e(private val context: Context) {
    /** App version name, filled by m(). */
    @JvmField
    var h: String? = null
    private var versionCode: String? = null

    private fun info(packageName: String): PackageInfo? =
        try {
            context.packageManager.getPackageInfo(packageName, 0)
        } catch (e: PackageManager.NameNotFoundException) {
            null
        }

    /** GMS version code, 0 without GMS. */
    @Suppress("DEPRECATION")
    fun j(): Int = info("com.google.android.gms")?.versionCode ?: 0

    /** App version code. */
    @Synchronized
    fun f(): String? {
        if (versionCode == null) m()
        return versionCode
    }

    @Suppress("DEPRECATION")
    @Synchronized
    fun m() {
        val info = info(context.packageName)
        versionCode = info?.versionCode?.toString()
        h = info?.versionName
    }
}
