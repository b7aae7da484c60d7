package animal.move

import ixritix.AnimationEvent

/** The overlay tracks above the base track 0. */
private val overlayTracks = 1..4

/** Fades the overlay tracks to empty so the pose falls back to the base track. */
class ResetPoseAction : BaseCommand() {
    override fun getStateName(): String = "resetPose"

    override fun start() {
        for (track in overlayTracks) actor.trackControl.setEmptyAnimation(track, 0.2f)
        complete()
    }
}

/** Resets the actor for the next scene: overlays emptied, motion stopped, walking as base clip. */
class ResetAction : BaseCommand() {
    override fun getStateName(): String = "reset"

    override fun start() {
        for (track in overlayTracks) actor.trackControl.setEmptyAnimation(track, 0.2f)
        actor.motion.transform.set(0f, 0f, 0f)
        actor.spine.baseName = "walk"
        complete()
    }
}

/** Clears every track at once. */
class ClearAction : BaseCommand() {
    override fun getStateName(): String = "clear"

    override fun start() {
        for (track in 0..overlayTracks.last) actor.trackControl.clearTrack(track)
        complete()
    }
}

/** Puts the actor into its standing idle loop on track 0. */
class IdleAction : BaseCommand() {
    override fun getStateName(): String = "idle"

    override fun start() {
        actor.trackControl.setAnimation(0, AnimationEvent("idle/0", false, true))
        complete()
    }
}

/** Standing up is going back to the standing idle. */
typealias StandCommand = IdleAction

/** Stops the actor where it is: no velocity left. */
class StopAction : BaseCommand() {
    override fun getStateName(): String = "stop"

    override fun start() {
        actor.motion.transform.set(0f, 0f, 0f)
        complete()
    }
}
