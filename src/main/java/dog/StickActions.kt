package dog

import animal.move.BaseCommand
import ixritix.AnimationEvent

/** Puts the stick fully into the dog's mouth (true) or out of it (false). */
class SetStickHeldAction(private val held: Boolean) : BaseCommand() {
    override fun getName2(): String = "setStickHeld($held)"

    override fun start() {
        (actor.actor as Dog).setStickHold(if (held) 1f else 0f)
        complete()
    }
}

/** Drops the stick clip from the head track (track 2). */
class ClearStickAction : BaseCommand() {
    override fun getName2(): String = "clearStick"

    override fun start() {
        actor.trackControl.clearTrack(2)
        complete()
    }
}

/** Stops the body where it is. */
class StopMovementAction : BaseCommand() {
    override fun getName2(): String = "stopMovement"

    override fun start() {
        actor.motion.stop()
        complete()
    }
}

/** Head pose on track 2: 0 the plain head (track cleared), 1 the head held up with the stick. */
class SetHeadPoseAction(private val pose: Int) : BaseCommand() {
    override fun getName2(): String = "setHeadPose($pose)"

    override fun start() {
        if (pose == 0) {
            actor.trackControl.clearTrack(2)
        } else {
            actor.trackControl.setAnimation(2, AnimationEvent("idle/tracks/head_stick", false, true))
        }
        complete()
    }
}
