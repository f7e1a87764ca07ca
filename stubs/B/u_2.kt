// Stand-in for AndroidX OnApplyWindowInsetsListener (obfuscated B.u_2); install() hands on to View.setOnApplyWindowInsetsListener.
package B

import android.view.View

fun interface u_2 {
    fun f(view: View, insets: r0_2): r0_2

    companion object {
        /** = ViewCompat.setOnApplyWindowInsetsListener. */
        @JvmStatic
        fun install(view: View, listener: u_2) =
            view.setOnApplyWindowInsetsListener { v, insets -> listener.f(v, r0_2(insets)).insets }
    }
}
