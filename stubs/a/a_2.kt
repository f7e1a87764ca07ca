// Stand-in for the stdlib's createFailure under an obfuscated name (a.a_2.j); hands on to core.Failure.
package a

object a_2 {
    @JvmStatic
    fun j(exception: Throwable): Any = core.Failure(exception)
}
