// Stand-in for FragmentManager's launched-fragment queue and fragment store; fragments are android.app.Fragment.
package fragments

import android.app.Fragment
import java.util.ArrayDeque

class FragmentCoordinator {
    class Launch(@JvmField val who: String, @JvmField val requestCode: Int)

    class Store {
        @JvmField val active = HashMap<String, Fragment>()

        fun findByWho(who: String): Fragment? = active[who]
    }

    @JvmField val pendingLaunches = ArrayDeque<Launch>()
    @JvmField val store = Store()
}
