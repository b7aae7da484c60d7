package animal.move

import geometry.Vector2
import orientation.Angles
import village.life.Actor
import kotlin.reflect.KClass

abstract class BaseCommand {
    lateinit var actor: Actor
    /**
     * Defaults to the runtime class; CommandRegistry.create overwrites it with the id the command
     * was created under.
     */
    var kClass: KClass<out BaseCommand> = this::class
    private var completed = false;
    protected var interrupted = false;
    fun isCompleted(): Boolean {
        return completed
    }

    abstract fun getName2() : String

    /**
     * Guarded so the queue advances only once, even when interrupt() and a finished wait both call
     * complete().
     */
    open fun complete() {
        if (completed) return
        actor.commandQueue.advance()
        completed = true
    }

    open fun update2(dt: Float) {

    }

    open fun interrupt() {
        interrupted = true
        complete()
    }

    open fun start() {

    }

    protected fun waitUntil(dt: Float, predicate: () -> Boolean) {
        val sign = Angles.sign(actor.facing)
        val speed = actor.spine.speed
        // With the spine speed at or near zero the cap falls back to 6 instead of motion.maxSpeed.
        val maxSpeed = if (speed > 1e-8f) actor.motion.maxSpeed else 6f
        actor.motion.moveTo(Vector2(speed * sign, 0f), maxSpeed, dt)
        if (predicate()) {
            complete()
        }
    }

    protected fun waitTrack(trackIndex: Int, dt: Float, onFinish: () -> Unit = {}) {
        waitUntil(dt) {
            isTrackFinished(this, trackIndex, onFinish)
        }
    }

    companion object {
        private fun isTrackFinished(command: BaseCommand, trackIndex: Int, onFinish: () -> Unit): Boolean {
            val trackEntry = command.actor.spine.trackEntries[trackIndex]
            // A missing entry, a completed entry, an entry without animation or an interrupted
            // command all count as finished, and onFinish runs in each case.
            if (trackEntry == null || trackEntry.isComplete || trackEntry.animationName == null || command.interrupted) {
                onFinish()
                return true
            }
            return false
        }
    }
}
