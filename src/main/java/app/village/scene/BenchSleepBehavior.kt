/*
 * Plays a fixed bench sleep sequence for two actors. A plays four animations from
 * GrandpaBench.sleepAnimations and a closing animation, and B plays four from
 * BenchActor.sleepAnimations, with a barrier after each one. Both then finish. B's event callback
 * keeps its pseudo-Z one above A's world Z, and onStop sets it back to NaN.
 */
package app.village.scene

import animal.move.BarrierCommand
import animal.move.FinishAction
import app.grandma.BenchActor
import village.grandpa.GrandpaBench
import village.life.Actor
import script.ActionEvent

/**
 * Grandpa and grandma sleep on the bench.
 *
 * Each of them plays a sequence of four bench animations and then finishes.
 */
class BenchSleepBehavior(
    a: Actor,
    b: Actor,
    startNow: PairBehavior.StartMode,
) : PairBehavior(a, b, startNow) {

    override fun onStop() {
        actorB.screenActor.setPseudoZ(Float.NaN)
    }

    /** Grandpa's bench sequence. */
    override fun thinkingA(s: Actor) {
        require(s is GrandpaBench)
        // Indices 0 to 3 are read, so sleepAnimations must hold at least four entries.
        repeat(4) {
            s.addCommand(s.PlayAnimation(
                GrandpaBench.sleepAnimations[it]))
            s.addCommand(BarrierCommand())
        }
        s.addCommand(s.PlayAnimation("bench/bench_sleep_finish"))
        s.addCommand(BarrierCommand())
        s.addCommand(FinishAction())
    }

    /** Grandma's bench sequence, drawn in front of grandpa. */
    override fun thinkingB(s: Actor) {
        // Every event re-reads A's current world Z, so B's pseudo-Z follows A if A's depth changes
        // during the sequence.
        s.addCallback { event ->
            raiseToGrandmaDepth(s, this, event)
        }
        require(s is BenchActor)
        repeat(4) {
            s.addCommand(s.PlayAnimation(
                BenchActor.sleepAnimations[it]))
            s.addCommand(BarrierCommand())
        }
        s.addCommand(BarrierCommand())
        s.addCommand(FinishAction())
    }

    companion object {
        private fun raiseToGrandmaDepth(
            s: Actor,
            behavior: BenchSleepBehavior,
            event: ActionEvent
        ) {
            s.screenActor.setPseudoZ(behavior.actorA.creature.getWorldZ() + 1f)
        }
    }
}
