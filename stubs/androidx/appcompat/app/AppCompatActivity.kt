// Stand-in for AppCompat's AppCompatActivity; hands on to android.app.Activity, adding result launchers.
package androidx.appcompat.app

import android.app.Activity
import android.content.Intent
import androidx.activity.result.ActivityResultCallback
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContract
import androidx.activity.result.contract.ActivityResultContracts

open class AppCompatActivity : Activity() {
    private val launchers = ArrayList<ActivityResultLauncher<*>>()

    /** Launchers get request codes from 0xA000 up; results for them go to [callback]. */
    fun <I> registerForActivityResult(contract: ActivityResultContract<I, *>, callback: ActivityResultCallback<Any?>): ActivityResultLauncher<I> {
        // Request codes here count up from 0xA000 in registration order, and registering at any
        // time is allowed. AndroidX draws random codes at or above 0x10000 and throws if the
        // activity has already started.
        val launcher = ActivityResultLauncher(this, 0xA000 + launchers.size, contract, callback)
        launchers.add(launcher)
        return launcher
    }

    private fun launcherFor(requestCode: Int) = launchers.getOrNull(requestCode - 0xA000)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        val launcher = launcherFor(requestCode)
        if (launcher != null) launcher.deliver(resultCode, data) else super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        val launcher = launcherFor(requestCode)
        if (launcher == null) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
            return
        }
        launcher.deliver(
            RESULT_OK,
            Intent(ActivityResultContracts.ACTION_REQUEST_PERMISSIONS)
                .putExtra(ActivityResultContracts.EXTRA_PERMISSIONS, permissions)
                .putExtra(ActivityResultContracts.EXTRA_PERMISSION_GRANT_RESULTS, grantResults),
        )
    }
}
