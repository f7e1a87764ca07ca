// Stand-in for AndroidX ViewCompat.setOnApplyWindowInsetsListener and OnApplyWindowInsetsListener; hands on to View.setOnApplyWindowInsetsListener.
package androidx.core.view

import android.view.View

fun interface OnApplyWindowInsetsListener {
    fun onApplyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat
}

object ViewCompat {
    @JvmStatic
    fun setOnApplyWindowInsetsListener(view: View, listener: OnApplyWindowInsetsListener) =
        view.setOnApplyWindowInsetsListener { v, insets -> listener.onApplyWindowInsets(v, WindowInsetsCompat(insets)).toWindowInsets() }
}
