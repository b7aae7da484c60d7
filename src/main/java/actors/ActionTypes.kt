package actors

import animal.move.BaseCommand
import ixritix.AnimationEvent
import util.Angles

/** The plain locomotion commands of a villager: walking or running to a ground position x. */
object ActionTypes {
    /** Moves to [targetX] with the base animation [base] looping on track 0. */
    abstract class Move(private val base: String, private val targetX: Float) : BaseCommand() {
        override fun getName2() = "$base(x=$targetX)"

        override fun start() {
            val body = actor.ixriTix
            if (body.worldX == targetX) {
                complete()
                return
            }
            body.setBaseAnimationName(base)
            body.setFacing(if (targetX < body.worldX) Angles.LEFT else Angles.RIGHT)
            actor.trackControl.setAnimation(0, AnimationEvent("$base/0", false, loop = true))
        }

        override fun update2(dt: Float) {
            val body = actor.ixriTix
            waitUntil(dt) {
                if (body.getFacing() == Angles.LEFT) body.worldX <= targetX else body.worldX >= targetX
            }
        }
    }

    class Walk(targetX: Float) : Move("walk", targetX)

    class Run(targetX: Float) : Move("run", targetX)
}
