package timing

import kotlin.random.Random

/** A seeded chance: check() passes on a coin flip, nextInt(n) draws 0 until n. */
class Cooldown(seed: Int) {
    private val random = Random(seed)

    fun check(): Boolean = random.nextBoolean()

    fun nextInt(n: Int): Int = random.nextInt(n)
}
