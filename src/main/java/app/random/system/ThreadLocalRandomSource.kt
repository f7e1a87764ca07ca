/*
 * Supplies the calling thread's ThreadLocalRandom each time random is read.
 */
package app.random.system

import app.random.seeded.RandomSource
import java.util.Random
import java.util.concurrent.ThreadLocalRandom

/**
 * Random source backed by [ThreadLocalRandom].
 */
class ThreadLocalRandomSource : RandomSource() {
    override val random: Random get() = ThreadLocalRandom.current()
}
