// Stand-in for AndroidX ActivityResultLauncher; launch hands on to its contract's start on the activity.
package androidx.activity.result

import android.app.Activity
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

/**
 * Unlike the abstract AndroidX launcher, it has no unregister and no launch with options, and its
 * request code comes from the caller rather than a registry.
 */
class ActivityResultLauncher<I>(
    private val activity: Activity,
    @JvmField val requestCode: Int,
    private val contract: ActivityResultContract<I, *>,
    private val callback: ActivityResultCallback<Any?>,
) {
    fun launch(input: I) {
        val known = contract.getSynchronousResult(activity, input)
        // A known result reaches the callback at once, inside launch, where AndroidX posts it to
        // the main thread.
        if (known != null) callback.onActivityResult(known) else contract.start(activity, input, requestCode)
    }

    /** Called by AppCompatActivity with the activity's result for [requestCode]. */
    fun deliver(resultCode: Int, data: Intent?) {
        callback.onActivityResult(contract.parseResult(resultCode, data))
    }
}
