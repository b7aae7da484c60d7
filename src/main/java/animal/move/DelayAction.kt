package animal.move

/**
 * Waits [delayMs] milliseconds (repeated [setRepeatCount] times, or for ever when endless) while
 * the actor keeps whatever locomotion it has.
 */
open class DelayAction(private val delayMs: Int) : BaseCommand() {
    private var repeatCount = 1
    private var endless = false
    private var elapsedMs = 0f

    fun setRepeatCount(value: Int) {
        repeatCount = value
    }

    fun setEndless(value: Boolean) {
        endless = value
    }

    override fun getStateName(): String = "delay($delayMs)"

    override fun update(dt: Float) {
        elapsedMs += dt * 1000f
        waitUntil(dt) { !endless && elapsedMs >= delayMs.toFloat() * repeatCount }
    }
}

/** A wait in milliseconds under the mowing scene's name. */
typealias WaitAction = DelayAction

/** A wait of whole seconds. */
open class TimedAction(seconds: Int = 1) : DelayAction(seconds * 1000)

/** A pause of whole seconds. */
typealias PauseAction = TimedAction
