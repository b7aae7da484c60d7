/*
 * Runs a two-actor nap on a bench. Actor B queues a sleep start and several idle loops on its
 * first think, and a sleep finish on its next think. Actor A repeats its wake action until that
 * finish has been queued, and then finishes. Both flags are only ever set to true, so each
 * thinking call reads the state left by earlier calls of either side.
 */
package app.village.scene

import animal.move.FinishAction
import app.grandma.BenchActor
import kotlin.random.Random
import village.grandpa.GrandpaBench
import village.life.Actor
import script.ActionEvent

/**
 * Grandma naps on the bench: sleep start, a random number of idle loops,
 * then sleep finish. Grandpa plays his wake action until she has woken up.
 */
class BenchNapBehavior(
    a: Actor,
    b: Actor,
    startNow: PairBehavior.StartMode,
) : PairBehavior(a, b, startNow) {

    /**
     * Set by thinkingB when it queues the sleep finish. Once it is true, thinkingA queues
     * FinishAction instead of another wake action.
     */
    private var wokeUp = false
    private var sleepStarted = false

    override fun onStop() {
        // Resets A's pseudo-Z to NaN, replacing the value its callbacks set during the scene.
        actorA.screenActor.setPseudoZ(Float.NaN)
    }

    override fun thinkingA(s: Actor) {
        require(s is GrandpaBench)
        s.addCallback { event ->
            raiseToGrandmaDepth(s, this, event)
        }

        if (wokeUp) {
            s.addCommand(FinishAction())
            return
        }

        s.addCommand(s.WakeAction())
    }
    override fun thinkingB(s: Actor) {
        require(s is BenchActor)

        if (sleepStarted) {
            s.addCommand(s.PlayAnimation("bench/sleep_finish"))
            s.addCommand(FinishAction())
            wokeUp = true
            return
        }

        s.addCommand(s.PlayAnimation("bench/sleep_start"))
        // nextInt(5, 7) yields 5 or 6, and the inclusive range 0..length runs length + 1 times, so
        // 6 or 7 idle loops are queued.
        val length = Random.nextInt(5, 7)
        for (i in 0..length) {
            s.addCommand(s.PlayAnimation("bench/sleep_idle"))
        }
        sleepStarted = true
    }
    companion object {
        private fun raiseToGrandmaDepth(
            s: Actor,
            behavior: BenchNapBehavior,
            event: ActionEvent
        ) {
            s.screenActor.setPseudoZ(behavior.actorB.creature.getWorldZ() + 1f)
        }
    }
}
