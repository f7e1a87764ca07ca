// Stand-in for ColorUtils.compositeColors (u.a_2.b); composes with android.graphics.Color channels.
package u

import android.graphics.Color

object a_2 {
    /** foreground drawn over background. */
    @JvmStatic
    fun b(foreground: Int, background: Int): Int {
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
