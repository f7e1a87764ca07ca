// Stand-in for data-class hashCode/toString helpers under an obfuscated name (helpers.HashMixer); plain String.hashCode and StringBuilder.
package helpers

object HashMixer {
    @JvmStatic
    fun mix(a: Int, b: Int, s: String): Int = (a + s.hashCode()) * b

    @JvmStatic
    fun concat(builder: StringBuilder, value: String, suffix: String): String = builder.append(value).append(suffix).toString()
}
