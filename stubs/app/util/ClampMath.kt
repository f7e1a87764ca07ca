// Stand-in for MathUtils.clamp; hands on to kotlin's coerceIn.
package app.util

object ClampMath {
    @JvmStatic
    fun clamp(value: Int, min: Int, max: Int): Int = value.coerceIn(min, max)
}
