// Stand-in for AppCompat ResourceManagerInternal; hands on to Context.getDrawable and PorterDuffColorFilter.
package androidx.appcompat.widget

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

class ResourceManagerInternal {
    fun getDrawable(context: Context, resId: Int): Drawable = checkNotNull(context.getDrawable(resId))

    companion object {
        // This builds a new filter on every call; AppCompat caches filters by colour and mode.
        @JvmStatic
        fun getPorterDuffColorFilter(color: Int, mode: PorterDuff.Mode): ColorFilter = PorterDuffColorFilter(color, mode)
    }
}
