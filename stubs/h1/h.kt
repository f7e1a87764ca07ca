// Stand-in for Firebase heartbeat types: HeartBeatInfo (h1.h), its controller (h1.d_2), the HeartBeat codes (h1.g_2); the storage is h1.k_2.
package h1

interface h

class d_2(@JvmField val a: inject.ProviderCallback) : h

enum class g_2(private val code: Int) {
    NONE(0),
    GLOBAL(2);

    fun a(): Int = code
}
