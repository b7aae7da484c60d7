package animal.move

import geom.Vector2
import ixritix.AnimationEvent
import util.Angles

/**
 * Turns the actor to [direction] (1 left, 2 right; 0 turns it around, or towards [lookAt] when one
 * is given) with the base clip's "turn" (or "turn_in_place") animation when the skeleton has one,
 * at once otherwise. Already facing that way, it completes within start().
 */
class TurnAction(private val direction: Int = 0, private val lookAt: Vector2? = null, private val inPlace: Boolean = false) : BaseCommand() {
    private var target = 0

    override fun getStateName(): String = "turn($direction)"

    override fun start() {
        val point = lookAt
        target = when {
            direction != 0 -> direction
            point != null -> if (point[0] < actor.screenActor.worldX) Angles.LEFT else Angles.RIGHT
            else -> Angles.opposite(actor.facing)
        }
        if (target == actor.facing) {
            complete()
            return
        }
        val clip = actor.spine.baseName + if (inPlace) "/turn_in_place" else "/turn"
        if (!actor.spineObject.state.hasAnimation(clip)) {
            face(target)
            complete()
            return
        }
        actor.trackControl.setAnimation(0, AnimationEvent(clip, false))
    }

    override fun update(dt: Float) {
        waitTrack(0, dt) { face(target) }
    }
}

/** Turns the actor around. */
typealias TurnCommand = TurnAction
