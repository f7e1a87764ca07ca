package app.random.seeded

import app.threadlocal.RandomThreadLocal
import java.util.Random

// Hands out the Random instance held for the calling thread.
class PerThreadRandomSource : RandomSource() {
    /**
     * Casts the calling thread's value; a value that is not a Random throws ClassCastException.
     */
    override val random: Random get() = randoms.get() as Random
    @JvmField val randoms = RandomThreadLocal(1)
}
