// Stand-in for AppCompatDelegate, its Api33Impl/Api24Impl and AppCompatDelegateImpl: the live-delegate set, stored locales and the locale-sync flag; hands on to android.app.LocaleManager and android.os.LocaleList.
package androidx.appcompat.app

import android.app.LocaleManager
import android.content.Context
import android.os.LocaleList
import androidx.core.os.LocaleListCompat
import java.lang.ref.WeakReference
import java.util.Collections

abstract class AppCompatDelegate {
    companion object {
        /** Weak references to every live delegate. */
        @JvmField
        val sActivityDelegates: MutableSet<WeakReference<AppCompatDelegate>> = Collections.synchronizedSet(LinkedHashSet())

        /** Locales requested before API 33, if any. */
        @JvmField
        var sRequestedAppLocales: LocaleListCompat? = null

        /** Set once stored app locales have been synced to the framework. */
        @JvmField
        var sIsFrameworkSyncChecked: Boolean = false
    }

    object Api33Impl {
        @JvmStatic
        fun localeManagerGetApplicationLocales(localeManager: Any): LocaleList = (localeManager as LocaleManager).applicationLocales

        @JvmStatic
        fun localeManagerSetApplicationLocales(localeManager: Any, locales: LocaleList) {
            (localeManager as LocaleManager).applicationLocales = locales
        }
    }

    object Api24Impl {
        @JvmStatic
        fun localeListForLanguageTags(tags: String): LocaleList = LocaleList.forLanguageTags(tags)
    }
}

open class AppCompatDelegateImpl : AppCompatDelegate() {
    /** The delegate's context, null once it is gone. */
    @JvmField
    var mContext: Context? = null
}
