// Stand-in for AndroidX OnBackPressedCallback/OnBackPressedDispatcher; g.i_2.onBackPressed hands back presses to the last enabled callback's a().
package androidx.activity

abstract class OnBackPressedCallback(@JvmField var isEnabled: Boolean) {
    /** handleOnBackPressed. */
    abstract fun a()
}

class OnBackPressedDispatcher {
    private val callbacks = ArrayList<OnBackPressedCallback>()

    fun addCallback(callback: OnBackPressedCallback) {
        callbacks.add(callback)
    }

    /** Runs the last enabled callback; false when none took the press. */
    fun dispatch(): Boolean {
        val callback = callbacks.lastOrNull { it.isEnabled } ?: return false
        callback.a()
        return true
    }
}
