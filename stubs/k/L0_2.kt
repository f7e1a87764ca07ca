// Stand-in for AppCompat ResourceManagerInternal (k.L0_2); hands on to Context.getDrawable and PorterDuffColorFilter.
package k

import android.content.Context
import android.graphics.ColorFilter
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable

class L0_2 {
    fun c(context: Context, resId: Int): Drawable = checkNotNull(context.getDrawable(resId))

    companion object {
        @JvmStatic
        fun e(color: Int, mode: PorterDuff.Mode): ColorFilter = PorterDuffColorFilter(color, mode)
    }
}
