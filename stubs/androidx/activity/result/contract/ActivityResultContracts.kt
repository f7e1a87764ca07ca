// Stand-in for AndroidX ActivityResultContract(s); each contract hands on to Activity.requestPermissions / startActivityForResult.
package androidx.activity.result.contract

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.activity.result.ActivityResult

abstract class ActivityResultContract<I, O> {
    abstract fun createIntent(context: Context, input: I): Intent

    abstract fun parseResult(resultCode: Int, intent: Intent?): O

    /** A result known without starting anything (permissions already held), else null. */
    open fun getSynchronousResult(context: Context, input: I): O? = null

    /** Starts what answers with [requestCode] in the activity's onActivityResult / onRequestPermissionsResult. */
    open fun start(activity: Activity, input: I, requestCode: Int) =
        activity.startActivityForResult(createIntent(activity, input), requestCode)

    class SynchronousResult<T>(@JvmField val value: T)
}

class ActivityResultContracts {
    class RequestMultiplePermissions : ActivityResultContract<Array<String>, Map<String, Boolean>>() {
        override fun createIntent(context: Context, input: Array<String>): Intent =
            Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, input)

        override fun parseResult(resultCode: Int, intent: Intent?): Map<String, Boolean> {
            if (resultCode != Activity.RESULT_OK || intent == null) return emptyMap()
            val names = intent.getStringArrayExtra(EXTRA_PERMISSIONS) ?: return emptyMap()
            val grants = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS) ?: return emptyMap()
            return names.indices.filter { it < grants.size }
                .associate { names[it] to (grants[it] == PackageManager.PERMISSION_GRANTED) }
        }

        /**
         * This returns the bare map or null, where AndroidX wraps a result it already knows in
         * SynchronousResult. For an empty input AndroidX likewise gives an empty map.
         */
        override fun getSynchronousResult(context: Context, input: Array<String>): Map<String, Boolean>? {
            if (input.isEmpty()) return emptyMap()
            val held = input.all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }
            return if (held) input.associateWith { true } else null
        }

        override fun start(activity: Activity, input: Array<String>, requestCode: Int) =
            activity.requestPermissions(input, requestCode)
    }

    class RequestPermission : ActivityResultContract<String, Boolean>() {
        override fun createIntent(context: Context, input: String): Intent =
            Intent(ACTION_REQUEST_PERMISSIONS).putExtra(EXTRA_PERMISSIONS, arrayOf(input))

        override fun parseResult(resultCode: Int, intent: Intent?): Boolean {
            if (resultCode != Activity.RESULT_OK || intent == null) return false
            val grants = intent.getIntArrayExtra(EXTRA_PERMISSION_GRANT_RESULTS) ?: return false
            return grants.any { it == PackageManager.PERMISSION_GRANTED }
        }

        /**
         * This returns true or null without a wrapper; AndroidX returns a SynchronousResult here.
         */
        override fun getSynchronousResult(context: Context, input: String): Boolean? =
            if (context.checkSelfPermission(input) == PackageManager.PERMISSION_GRANTED) true else null

        override fun start(activity: Activity, input: String, requestCode: Int) =
            activity.requestPermissions(arrayOf(input), requestCode)
    }

    class StartActivityForResult : ActivityResultContract<Intent, ActivityResult>() {
        override fun createIntent(context: Context, input: Intent): Intent = input

        override fun parseResult(resultCode: Int, intent: Intent?): ActivityResult = ActivityResult(resultCode, intent)
    }

    companion object {
        const val ACTION_REQUEST_PERMISSIONS = "androidx.activity.result.contract.action.REQUEST_PERMISSIONS"
        const val EXTRA_PERMISSIONS = "androidx.activity.result.contract.extra.PERMISSIONS"
        const val EXTRA_PERMISSION_GRANT_RESULTS = "androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS"
    }
}
