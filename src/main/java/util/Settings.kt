package util

/** User settings scripts read. */
object Settings {
    /** Plays the cat's scenes without waiting. */
    var fastMode = false
    var speed = 1f

    fun speedScale(): Float = speed
}
