// Stand-in for AndroidX ActivityResult: the result code and data that Activity.onActivityResult delivers.
package androidx.activity.result

import android.content.Intent

/**
 * Not Parcelable, unlike the AndroidX ActivityResult.
 */
class ActivityResult(val resultCode: Int, val data: Intent?)
