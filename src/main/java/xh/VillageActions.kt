package xh

import animal.move.BaseCommand
import ixritix.AnimationEvent
import kotlin.math.abs
import kotlin.math.min

/** Small moves of grandpa around the village. */
object VillageActions {
    /** Turns round to face the other way. */
    class Face : BaseCommand() {
        override fun getStateName(): String = "face"

        override fun start() {
            val direction = if (actor.direction == 1) 2 else 1
            actor.setFacing(direction)
            actor.setDirection(direction)
            complete()
        }
    }

    /** Walks [WANDER_DISTANCE] to one side (1 left, 2 right) with the walk loop, done on arrival. */
    class Wander(private val direction: Int) : BaseCommand() {
        private var targetX = 0f

        override fun getStateName(): String = "wander($direction)"

        override fun start() {
            val body = actor.actor
            targetX = body.worldX + if (direction == 1) -WANDER_DISTANCE else WANDER_DISTANCE
            actor.setFacing(direction)
            actor.setDirection(direction)
            actor.trackControl.setAnimation(0, AnimationEvent(actor.spine.baseName + "/0", false, true))
        }

        override fun update(dt: Float) {
            val body = actor.actor
            val dx = targetX - body.worldX
            val step = body.getWalkStep() * body.getSpeedScale() * dt
            body.worldX = body.worldX + Math.signum(dx) * min(abs(dx), step)
            if (body.worldX == targetX) complete()
        }
    }

    private const val WANDER_DISTANCE = 125f
}
