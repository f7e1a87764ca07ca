// Stand-in for the stdlib's createFailure under an obfuscated name (a.a_2.j); hands on to base.Helpers.onFailure.
package a

object a_2 {
    @JvmStatic
    fun j(exception: Throwable): Any = base.Helpers.onFailure(exception)
}
