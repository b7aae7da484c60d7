package animal.move

import rs.core.log

/**
 * Plays a sound after its delay (ms) at its volume, then completes. The host has no sound output
 * here, so playing is reported in the log.
 */
class CatSoundAction(private val path: String) : BaseCommand() {
    private var delayMs = 0L
    private var volume = 1f
    private var elapsedMs = 0f

    fun setDelay(value: Long) {
        delayMs = value
    }

    fun setVolume(value: Float) {
        volume = value
    }

    override fun getStateName(): String = "sound($path)"

    override fun update(dt: Float) {
        elapsedMs += dt * 1000f
        if (elapsedMs >= delayMs) {
            log("${actor.actor.name}: sound $path volume $volume")
            complete()
        }
    }
}
