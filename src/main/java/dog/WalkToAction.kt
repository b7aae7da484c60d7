package dog

import animal.move.BaseCommand
import ixritix.AnimationEvent
import kotlin.math.abs
import util.Angles
import kotlin.math.sqrt

/**
 * Walks the script's body in a straight line to (x, z) on the ground, looping "<gait>/default" on
 * track 0 at the body's walk speed, and completes on arrival with the body facing its walk
 * direction.
 */
class WalkToAction(private val x: Float, private val z: Float, private val gait: String = "walk") : BaseCommand() {
    override fun getName2(): String = "walkTo($x, $z)"

    override fun start() {
        val body = actor.actor
        val dx = x - body.worldX
        if (abs(dx) < 1f && abs(z - body.worldZ) < 1f) {
            complete()
            return
        }
        if (abs(dx) >= 1f) actor.direction = if (dx < 0f) Angles.LEFT else Angles.RIGHT
        actor.facing = actor.direction
        actor.trackControl.setAnimation(0, AnimationEvent("$gait/default", false, true))
    }

    override fun update2(dt: Float) {
        val body = actor.actor
        val dx = x - body.worldX
        val dz = z - body.worldZ
        val dist = sqrt(dx * dx + dz * dz)
        val speed = if (gait == "run") body.getRunStep() else body.walkStep * body.speedScale
        val step = speed * dt
        if (dist <= step || dist < 1f) {
            body.worldX = x
            body.worldZ = z
            complete()
            return
        }
        body.worldX = body.worldX + dx / dist * step
        body.worldZ = body.worldZ + dz / dist * step
    }
}
