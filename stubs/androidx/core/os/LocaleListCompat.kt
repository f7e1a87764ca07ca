// Stand-in for AndroidX LocaleListCompat; wraps android.os.LocaleList.
package androidx.core.os

import android.os.LocaleList

/**
 * Wrappers are equal only when they are the same object here, while AndroidX compares the wrapped
 * lists.
 */
class LocaleListCompat private constructor(private val list: LocaleList) {
    fun isEmpty(): Boolean = list.isEmpty

    companion object {
        @JvmStatic
        fun wrap(list: LocaleList) = LocaleListCompat(list)

        @JvmStatic
        fun getEmptyLocaleList() = LocaleListCompat(LocaleList.getEmptyLocaleList())
    }
}
