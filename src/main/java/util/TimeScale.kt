package util

/** The playback rate of scene animations. */
object TimeScale {
    var rate = 1f

    fun value(): Float = rate
}
