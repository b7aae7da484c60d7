package time

import util.TimeScale

/** The time scripts read: the host clock's milliseconds, the game speed and the quality level. */
object Time {
    /** Skips costly light effects. */
    var isLowQuality = false

    fun now(): Long = Clock.currentTimeMillis()

    fun getSpeed(): Float = TimeScale.value()
}
