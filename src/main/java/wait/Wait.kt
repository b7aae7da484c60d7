package wait

import animal.move.BaseCommand

object Wait {
    /** Waits until the clip on track 0 has ended. */
    class Builder : BaseCommand() {
        override fun getStateName(): String = "wait"

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }
    }
}
