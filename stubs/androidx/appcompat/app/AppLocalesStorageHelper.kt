// Stand-in for AppCompat's AppLocalesStorageHelper.readLocales; reads the locales record file from filesDir with android.util.Xml.
package androidx.appcompat.app

import android.content.Context
import android.util.Xml
import org.xmlpull.v1.XmlPullParser

object AppLocalesStorageHelper {
    /** The stored application locales as language tags, "" when none were stored. */
    @JvmStatic
    fun readLocales(context: Context): String = runCatching {
        // An empty result leaves the file in place, unlike AppCompat, which then deletes it.
        context.openFileInput("androidx.appcompat.app.AppCompatDelegate.application_locales_record_file").use { input ->
            val parser = Xml.newPullParser()
            parser.setInput(input, "UTF-8")
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.eventType == XmlPullParser.START_TAG && parser.name == "locales") {
                    return@use parser.getAttributeValue(null, "application_locales") ?: ""
                }
            }
            ""
        }
    }.getOrDefault("")
}
