// Stand-in for AppCompatDelegate (g.n_2) and AppCompatDelegateImpl (g.z_2): the live-delegate set, stored locales and the locale-sync flag.
package g

import android.content.Context
import java.lang.ref.WeakReference
import java.util.Collections

abstract class n_2 {
    companion object {
        /** Weak references to every live delegate. */
        @JvmField
        val i: MutableSet<WeakReference<n_2>> = Collections.synchronizedSet(LinkedHashSet())

        /** Locales requested before API 33, if any. */
        @JvmField
        var e_2: x.e? = null

        /** Set once stored app locales have been synced to the framework. */
        @JvmField
        var h: Boolean = false
    }
}

open class z_2 : n_2() {
    /** The delegate's context, null once it is gone. */
    @JvmField
    var m: Context? = null
}
