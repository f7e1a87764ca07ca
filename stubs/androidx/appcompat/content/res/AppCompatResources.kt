// Stand-in for AppCompatResources.getColorStateList; hands on to Context.getColorStateList.
package androidx.appcompat.content.res

import android.content.Context
import android.content.res.ColorStateList

object AppCompatResources {
    @JvmStatic
    fun getColorStateList(context: Context, resId: Int): ColorStateList? = context.getColorStateList(resId)
}
