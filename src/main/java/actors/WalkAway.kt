package actors

import animal.move.BaseCommand
import ixritix.AnimationEvent

/** Leaving a spot on foot: a few steps away in the direction the villager faces. */
object WalkAway {
    class Command : BaseCommand() {
        private var elapsed = 0f

        override fun getName2() = "walkAway"

        override fun start() {
            actor.ixriTix.setBaseAnimationName("walk")
            actor.trackControl.setAnimation(0, AnimationEvent("walk/0", false, loop = true))
        }

        override fun update2(dt: Float) {
            elapsed += dt
            waitUntil(dt) { elapsed >= DURATION }
        }
    }

    /** Seconds of walking. */
    private const val DURATION = 2f
}
