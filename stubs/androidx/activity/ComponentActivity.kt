// Stand-in for AndroidX ComponentActivity with its lifecycle registry and the back-dispatcher observer (e); an android.app.Activity.
package androidx.activity

import android.app.Activity

open class ComponentActivity : Activity() {
    @JvmField
    val lifecycle = LifecycleRegistry()

    /**
     * Unlike the AndroidX LifecycleRegistry, it holds no lifecycle state and never calls
     * observers.
     */
    class LifecycleRegistry {
        /** No lifecycle events are driven here, so the observer is not kept. */
        fun addObserver(observer: Any) {
        }
    }
}

/** The observer that ties [dispatcher] to [activity]'s lifecycle. */
class e(@JvmField val dispatcher: OnBackPressedDispatcher, @JvmField val activity: ComponentActivity)
