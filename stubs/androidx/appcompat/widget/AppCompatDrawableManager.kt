// Stand-in for AppCompatDrawableManager: its default tint mode, android.graphics.PorterDuff.Mode.SRC_IN.
package androidx.appcompat.widget

import android.graphics.PorterDuff

class AppCompatDrawableManager {
    companion object {
        @JvmField
        val DEFAULT_MODE: PorterDuff.Mode = PorterDuff.Mode.SRC_IN
    }
}
