package character

import animal.move.BaseCommand
import ixritix.AnimationEvent
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sign

/** Walking steps of a villager script. */
object WalkActions {
    /** Turns to face [direction] (1 left, 2 right). */
    class Turn(private val direction: Int) : BaseCommand() {
        override fun getName2() = "turn($direction)"

        override fun start() {
            actor.ixriTix.setFacing(direction)
            actor.ixriTix.direction = direction
            complete()
        }
    }

    /**
     * Walks in depth to [z] with the clip [animation] looping on track 0 (the tracks named by
     * [tracks] follow it); it ends on arrival.
     */
    class Walk(private val animation: String, private val tracks: String, private val z: Float) : BaseCommand() {
        override fun getName2() = "walk($animation, $tracks, z=$z)"

        override fun start() {
            actor.trackControl.setAnimation(0, AnimationEvent(animation, false, loop = true))
        }

        override fun update2(dt: Float) {
            val body = actor.ixriTix
            val dz = z - body.worldZ
            val step = body.getWalkStep() * body.getSpeedScale() * dt
            body.worldZ = body.worldZ + sign(dz) * min(abs(dz), step)
            if (body.worldZ == z) complete()
        }
    }

    /** Stands still for a second. */
    class Pause : BaseCommand() {
        private var elapsed = 0f

        override fun getName2() = "pause"

        override fun update2(dt: Float) {
            elapsed += dt
            if (elapsed >= 1f) complete()
        }
    }
}
