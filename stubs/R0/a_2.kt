// Stand-in for GMS SignInOptions (R0.a_2); only its default instance c is read.
package R0

class a_2 private constructor() {
    companion object {
        @JvmField
        val c = a_2()
    }
}
