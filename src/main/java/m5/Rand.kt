package m5

import kotlin.random.Random

object Rand {
    /** A playback rate a little off 1, from 0.9 to 1.1. */
    fun speed(): Float = 0.9f + Random.nextFloat() * 0.2f
}
