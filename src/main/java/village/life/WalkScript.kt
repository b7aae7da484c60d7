package village.life

import animal.move.BaseCommand
import ixritix.IxriTix

/**
 * A walk of a few steps: each step, onUpdate plays a walking clip (or a child script) and the
 * body walks on at walkSpeed (a share of its walk pace) until the clip ends. The walk ends after
 * its steps.
 */
open class WalkScript(actor: IxriTix) : Actor("walk", actor) {
    private var steps = 0
    private var savedSpeedScale = 1f

    override fun start() {
        if (!isStarted) savedSpeedScale = actor.getSpeedScale()
        super.start()
    }

    override fun idle() {
        if (steps >= STEPS) {
            finish()
            return
        }
        steps++
        addCommand(WalkStep())
        super.idle()
    }

    override fun doFinish() {
        actor.setSpeedScale(savedSpeedScale)
        super.doFinish()
    }

    /** Walks at walkSpeed while the clip on track 0 plays. */
    private inner class WalkStep : BaseCommand() {
        override fun getName2() = "walkStep"

        override fun start() {
            ixriTix.setSpeedScale(walkSpeed)
        }

        override fun update2(dt: Float) {
            waitTrack(0, dt)
        }
    }

    companion object {
        private const val STEPS = 3
    }
}
