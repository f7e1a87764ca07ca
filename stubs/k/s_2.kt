// Stand-in for AppCompatDrawableManager (k.s_2): its default tint mode, android.graphics.PorterDuff.Mode.SRC_IN.
package k

import android.graphics.PorterDuff

class s_2 {
    companion object {
        @JvmField
        val b: PorterDuff.Mode = PorterDuff.Mode.SRC_IN
    }
}
