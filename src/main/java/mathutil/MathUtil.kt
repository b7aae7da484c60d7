package mathutil

import kotlin.math.floor

object MathUtil {
    /** Where v lies between a and b, not clamped (1 at b, beyond 1 past it). */
    fun normalize(v: Float, a: Float, b: Float): Float = if (a == b) 0f else (v - a) / (b - a)

    /** The whole hour (0..23) of an hour of the day. */
    fun toHour(hour: Float): Int = (floor(hour).toInt() % 24 + 24) % 24
}
