// Stand-in for Firebase/javax Provider (also named j1.a_2); get() gives the provided value.
package inject

fun interface ProviderCallback {
    fun get(): Any?
}
