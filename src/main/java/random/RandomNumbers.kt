package random

import kotlin.random.Random

object RandomNumbers {
    /** A random number from min to max. */
    fun range(min: Float, max: Float): Float = min + Random.nextFloat() * (max - min)
}
