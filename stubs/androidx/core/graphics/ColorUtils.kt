// Stand-in for AndroidX ColorUtils.compositeColors; composes with android.graphics.Color channels.
package androidx.core.graphics

import android.graphics.Color

object ColorUtils {
    /** foreground drawn over background. */
    @JvmStatic
    fun compositeColors(foreground: Int, background: Int): Int {
        val bgAlpha = Color.alpha(background)
        val fgAlpha = Color.alpha(foreground)
        val alpha = 0xFF - (0xFF - bgAlpha) * (0xFF - fgAlpha) / 0xFF
        fun channel(f: Int, b: Int) = if (alpha == 0) 0 else (0xFF * f * fgAlpha + b * bgAlpha * (0xFF - fgAlpha)) / (alpha * 0xFF)
        return Color.argb(
            alpha,
            channel(Color.red(foreground), Color.red(background)),
            channel(Color.green(foreground), Color.green(background)),
            channel(Color.blue(foreground), Color.blue(background)),
        )
    }
}
