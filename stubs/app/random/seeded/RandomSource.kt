// Stand-in for kotlin's AbstractPlatformRandom; a kotlin.random.Random that draws from the java.util.Random in [random].
package app.random.seeded

abstract class RandomSource : kotlin.random.Random() {
    abstract val random: java.util.Random

    override fun nextBits(bitCount: Int): Int = random.nextInt().ushr(32 - bitCount) and (-bitCount shr 31)
}
