package core

/** Game-wide switches the scripts read. */
object GameSettings {
    class Switch(var on: Boolean) {
        fun getValue(): Boolean = on
    }

    private val pause = Switch(false)
    var isHalted = false
    var isFrozen = false
    /** Seconds between two tracks of a script. */
    private var trackDelay = 0f

    fun getPause(): Switch = pause

    fun getTrackDelay(): Float = trackDelay
}
