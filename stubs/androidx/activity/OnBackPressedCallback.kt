// Stand-in for AndroidX OnBackPressedCallback/OnBackPressedDispatcher; the dispatcher is only a type the merged code names (nothing adds callbacks).
package androidx.activity

abstract class OnBackPressedCallback(@JvmField var isEnabled: Boolean) {
    abstract fun handleOnBackPressed()
}

/**
 * Has no members, unlike AndroidX OnBackPressedDispatcher, which adds callbacks and dispatches
 * back presses to them.
 */
class OnBackPressedDispatcher
