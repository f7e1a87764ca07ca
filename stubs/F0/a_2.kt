// Stand-in for ContextCompat/ResourcesCompat colour-state-list lookup (F0.a_2.u); hands on to Context.getColorStateList.
package F0

import android.content.Context
import android.content.res.ColorStateList

object a_2 {
    @JvmStatic
    fun u(context: Context, resId: Int): ColorStateList? = context.getColorStateList(resId)
}
