// Stand-in for AppCompatDelegate's Api33Impl (g.l_2) and Api24Impl (g.k_2); hand on to android.app.LocaleManager and android.os.LocaleList.
package g

import android.app.LocaleManager
import android.os.LocaleList

object l_2 {
    @JvmStatic
    fun a(localeManager: Any): LocaleList = (localeManager as LocaleManager).applicationLocales

    @JvmStatic
    fun b(localeManager: Any, locales: LocaleList) {
        (localeManager as LocaleManager).applicationLocales = locales
    }
}

object k_2 {
    @JvmStatic
    fun a(tags: String): LocaleList = LocaleList.forLanguageTags(tags)
}
