// Stand-in for LocaleListCompat (x.e) and its platform wrapper (x.f_2); hand on to android.os.LocaleList.
package x

import android.os.LocaleList

class e(@JvmField val a: f_2) {
    companion object {
        /** The empty locale list. */
        @JvmField
        val b = e(f_2(LocaleList.getEmptyLocaleList()))
    }
}

class f_2(@JvmField val a: LocaleList)
