// Stand-in for AndroidX ContextCompat; hands on to Context.checkSelfPermission.
package androidx.core.content

import android.content.Context

object ContextCompat {
    /**
     * Below API 33, AndroidX answers POST_NOTIFICATIONS from whether notifications are enabled;
     * this stub always asks the context.
     */
    @JvmStatic
    fun checkSelfPermission(context: Context, permission: String): Int = context.checkSelfPermission(permission)
}
