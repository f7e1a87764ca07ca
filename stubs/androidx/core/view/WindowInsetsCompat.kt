// Stand-in for AndroidX WindowInsetsCompat; wraps android.view.WindowInsets, getInsets(typeMask) hands on to WindowInsets.getInsets.
package androidx.core.view

import android.graphics.Insets
import android.view.WindowInsets

class WindowInsetsCompat(private val insets: WindowInsets) {
    /**
     * This returns android.graphics.Insets; AndroidX returns its own
     * androidx.core.graphics.Insets.
     */
    fun getInsets(typeMask: Int): Insets = insets.getInsets(typeMask)

    fun toWindowInsets(): WindowInsets = insets

    /** The type bits, which are WindowInsets.Type's. */
    object Type {
        @JvmStatic fun statusBars() = WindowInsets.Type.statusBars()
        @JvmStatic fun navigationBars() = WindowInsets.Type.navigationBars()
        @JvmStatic fun captionBar() = WindowInsets.Type.captionBar()
        @JvmStatic fun ime() = WindowInsets.Type.ime()
    }
}
