/*
 * Runs a painting scene. Actor A plays a start animation and six painting steps, each step
 * optionally preceded by an extra animation, then a final extra, a barrier, a finish animation, a
 * jump move and FinishAction. Actor B plays its start and idle animations and a barrier, then
 * waits 3000 ms and plays its reaction twice before finishing.
 */
package app.village.scene

import animal.move.BarrierCommand
import animal.move.DelayAction
import animal.move.FinishAction
import animal.move.JumpMoveAction
import app.grandma.BenchActor
import kotlin.random.Random
import village.grandpa.GrandpaArtistScene
import village.life.Actor

/**
 * Artist paints "Mona Lisa" while the grandma on the bench reacts to it.
 */
class MonaLisaBehavior(
    a: Actor,
    b: Actor,
    startNow: PairBehavior.StartMode,
) : PairBehavior(a, b, startNow) {

    override fun thinkingA(s: Actor) {
        require(s is GrandpaArtistScene)

        s.addCommand(s.PlayAnimation("artist/monalisa/start"))

        // extraAnimations is read at indices 0 to 6 and stepAnimations at 0 to 5, so they need
        // seven and six entries.
        repeat(6) {
            // Extra animation is played with a one in three chance.
            if (Random.nextInt(3) == 0)
                s.addCommand(s.PlayAnimation(GrandpaArtistScene.extraAnimations[it]))
            s.addCommand(s.PlayAnimation(GrandpaArtistScene.stepAnimations[it]))
        }
        s.addCommand(s.PlayAnimation(GrandpaArtistScene.extraAnimations[6]))

        s.addCommand(BarrierCommand())

        s.addCommand(s.PlayAnimation("artist/monalisa/finish"))
        s.addCommand(JumpMoveAction(9, JumpMoveAction.Mode.MOVE))
        s.addCommand(FinishAction())
    }

    override fun thinkingB(s: Actor) {
        require(s is BenchActor) { "grandma on bench expected" }

        s.addCommand(s.PlayAnimation("monalisa/start"))
        s.addCommand(s.PlayAnimation("monalisa/idle"))
        s.addCommand(BarrierCommand())

        s.addCommand(DelayAction(3000))
        s.addCommand(s.PlayAnimation("monalisa/reaction"))

        s.addCommand(s.PlayAnimation("monalisa/reaction"))

        s.addCommand(FinishAction())
    }
}
