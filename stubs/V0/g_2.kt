// Stand-in for FirebaseApp (V0.g_2) with its name b and options c (c.a api key, c.b application id); plain holder.
package V0

class g_2(@JvmField val b: String, @JvmField val c: Options) {
    class Options(@JvmField val a: String, @JvmField val b: String)

    /** checkNotDeleted: a stand-in app is never deleted. */
    fun a() {
    }
}
