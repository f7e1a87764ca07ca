// Stand-in for AndroidX ActivityResult (obfuscated d.a_2): the result code and data that Activity.onActivityResult delivers.
package d

import android.content.Intent

class a_2(@JvmField val c: Int, @JvmField val data: Intent?) {
    /** The result code under its AndroidX name (results.ResultPayload reads it). */
    val resultCode: Int get() = c
}
