// Stand-in for AndroidX ComponentActivity (m_2) with its lifecycle registry c, the back-dispatcher observer (e), and OnBackPressedDispatcher (H_2); an android.app.Activity.
package androidx.activity

import android.app.Activity

open class m_2 : Activity() {
    /** The lifecycle registry: a(observer) is addObserver. */
    @JvmField
    val c = Registry()

    class Registry {
        /** addObserver: no lifecycle events are driven here, so the observer is not kept. */
        fun a(observer: Any) {
        }
    }
}

/** The observer that ties [dispatcher] to [activity]'s lifecycle. */
class e(@JvmField val dispatcher: H_2, @JvmField val activity: m_2)

typealias H_2 = OnBackPressedDispatcher
