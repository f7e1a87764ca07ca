// Stand-in for the stdlib's listOf(element) under an obfuscated name (collect.PathSegments.of).
package collect

object PathSegments {
    @JvmStatic
    fun of(element: String): List<String> = listOf(element)
}
