// Stand-in for AndroidX ActivityResultLauncher (launch, and its obfuscated name a); hands on to its contract's start on the activity.
package androidx.activity.result

import android.app.Activity
import android.content.Intent
import androidx.activity.result.contract.ActivityResultContract

class ActivityResultLauncher<I>(
    private val activity: Activity,
    @JvmField val requestCode: Int,
    private val contract: ActivityResultContract<I, *>,
    private val callback: d.b_2,
) {
    fun launch(input: I) {
        val known = contract.getSynchronousResult(activity, input)
        if (known != null) callback.j(known) else contract.start(activity, input, requestCode)
    }

    fun a(input: I) = launch(input)

    /** Called by g.i_2 with the activity's result for [requestCode]. */
    fun deliver(resultCode: Int, data: Intent?) {
        callback.j(contract.parseResult(resultCode, data))
    }
}
