package village.fishing

/**
 * Grandpa's look-at controller: in RANDOM mode he looks around on his own, in TARGET mode he
 * follows one target (the dog, a tractor). A timed move to a target keeps the controller busy until
 * its time has run out on the scene clock.
 */
class FishingActions {
    enum class Mode { RANDOM, TARGET }

    var mode = Mode.RANDOM
        private set
    private var target: Any? = null
    private var busyMs = 0L

    fun setMode(mode: Mode, target: Any? = null) {
        this.mode = mode
        this.target = if (mode == Mode.TARGET) target else null
    }

    fun getTarget(): Any? = target

    fun startFishing(mode: Mode) = setMode(mode)

    /** Looks at the target for durationMs, then goes back to looking around. */
    fun moveTo(mode: Mode, target: Any?, durationMs: Int) {
        setMode(mode, target)
        busyMs = durationMs.toLong()
    }

    fun isBusy(): Boolean = busyMs > 0L

    /** Advances the timed move by dt milliseconds. */
    fun update(dt: Long) {
        if (busyMs <= 0L) return
        busyMs -= dt
        if (busyMs <= 0L) {
            busyMs = 0L
            setMode(Mode.RANDOM)
        }
    }
}
