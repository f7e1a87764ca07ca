// Stand-in for stdlib helpers under an obfuscated name (base.Helpers): fromArray = setOf, onFailure = createFailure (core.Failure).
package base

object Helpers {
    @JvmStatic
    fun fromArray(values: Array<String>): Set<String> = setOf(*values)

    @JvmStatic
    fun onFailure(exception: Throwable): Any = core.Failure(exception)
}
