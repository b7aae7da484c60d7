package animal.move

import geom.Vector2
import ixritix.AnimationEvent
import util.Angles

/**
 * Shows the actor, plays one clip on track 0 and completes when it ends. A repeating clip keeps
 * looping after the command completes at the end of its first cycle. With a target point set, the
 * command also completes once the actor reaches that point's x (a walk/run blend on the way to a
 * target).
 */
open class PlaySpineAction(
    protected val animation: String,
    private val repeat: Boolean = false,
    private val waitEnd: Boolean = true
) : BaseCommand() {
    private var targetPoint: Vector2? = null
    private var tick: (() -> Unit)? = null

    /** Length of the clip in seconds, known once the command has started. */
    var duration: Float = 0f
        private set

    fun setTargetPoint(point: Vector2) {
        targetPoint = point
    }

    /** The block runs once per frame while the clip plays. */
    fun onTick(block: () -> Unit) {
        tick = block
    }

    override fun getStateName(): String = "play($animation)"

    override fun start() {
        actor.screenActor.isVisible = true
        val entry = actor.trackControl.setAnimation(0, AnimationEvent(animation, false, repeat))
        duration = entry?.trackDuration ?: 0f
        if (!waitEnd) complete()
    }

    override fun update(dt: Float) {
        tick?.invoke()
        waitTrack(0, dt)
        val target = targetPoint ?: return
        // Reaching the target ends the blend early so the walk does not overshoot it.
        if (!isCompleted() && (target[0] - actor.screenActor.worldX) * Angles.sign(actor.facing) <= 0f) {
            complete()
        }
    }
}
