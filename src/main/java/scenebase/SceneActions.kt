package scenebase

import animal.move.BaseCommand
import xh.BaseScene

/** Steps a scene ends its sequences with. */
object SceneActions {
    /**
     * Resets the actor for whatever comes after the scene: overlay tracks emptied, no velocity,
     * walking as the base animation. A scene that queues it is done once its queue drains.
     */
    class ResetAction : BaseCommand() {
        override fun getStateName(): String = "sceneReset"

        override fun start() {
            for (track in 1..4) actor.trackControl.setEmptyAnimation(track, 0.2f)
            actor.motion.transform.set(0f, 0f, 0f)
            actor.spine.baseName = "walk"
            actor.finish()
            complete()
        }
    }

    /** Stands still for whole seconds. */
    class DelayAction(seconds: Int) : BaseScene.PauseAction(seconds)
}
