package animal.move

import geom.Vector2
import util.Angles
import village.life.Actor
import kotlin.reflect.KClass

/**
 * One step of a script's queue. Its name is getName2(), which subclasses may give instead by
 * overriding name, commandName or getStateName(); its frame is update2(dt), which calls
 * update(dt), which calls step(dt): a subclass overrides whichever form it uses.
 */
abstract class BaseCommand {
    lateinit var actor: Actor
    /** The owning script, under the name some commands use for it. */
    val self: Actor get() = actor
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

    open fun getName2() : String = name
    open val name: String get() = commandName
    open val commandName: String get() = getStateName()
    open fun getStateName(): String = this::class.simpleName ?: "command"

    /**
     * Guarded so the queue advances only once, even when interrupt() and a finished wait both call
     * complete().
     */
    open fun complete() {
        if (completed) return
        completed = true
        actor.commandQueue.advance()
    }

    open fun update2(dt: Float) {
        update(dt)
    }

    open fun update(dt: Float) {
        step(dt)
    }

    open fun step(dt: Float) {
    }

    open fun interrupt() {
        interrupted = true
        complete()
    }

    open fun start() {

    }

    /** Turns the body to the direction (1 left, 2 right): its facing and its display direction. */
    protected fun face(direction: Int) {
        actor.setFacing(direction)
        actor.direction = direction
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
