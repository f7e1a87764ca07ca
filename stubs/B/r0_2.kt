// Stand-in for AndroidX WindowInsetsCompat (obfuscated B.r0_2); wraps android.view.WindowInsets, a.f(typeMask) hands on to WindowInsets.getInsets.
package B

import android.view.WindowInsets

class r0_2(@JvmField val insets: WindowInsets) {
    @JvmField val a = Impl()

    inner class Impl {
        /** Insets for the type mask (1 status, 2 navigation, 4 caption, 8 ime: WindowInsets.Type bits). */
        fun f(typeMask: Int): Sides = insets.getInsets(typeMask).let { Sides(it.left, it.top, it.right, it.bottom) }
    }

    /** Left, top, right, bottom. */
    class Sides(@JvmField val a: Int, @JvmField val b: Int, @JvmField val c: Int, @JvmField val d: Int)
}
