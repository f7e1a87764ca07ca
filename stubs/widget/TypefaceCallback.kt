// Stand-in for ResourcesCompat.FontCallback; told the loaded android.graphics.Typeface.
package widget

import android.graphics.Typeface

/**
 * Unlike ResourcesCompat.FontCallback, this stub has no failure callback (onFontRetrievalFailed).
 */
fun interface TypefaceCallback {
    fun onTypefaceReady(typeface: Typeface)
}
