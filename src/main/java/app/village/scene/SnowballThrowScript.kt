package app.village.scene

import animal.move.BarrierCommand
import animal.move.FinishAction
import app.grandma.GrandmaSnowball
import kotlin.random.Random
import village.life.Actor

/**
 * Grandpa (actorA) and grandma (actorB) throw snowballs at each other: each round one throws and
 * the other is hit, in lock-step; after the rounds both clear the snowball activity and finish.
 */
class SnowballThrowScript(
    a: Actor,
    b: Actor,
    startNow: StartMode,
) : PairBehavior(a, b, startNow) {
    /** Gives 3 to 6 rounds. */
    private val rounds = Random.nextInt(3, 7)
    private var stepA = 0
    private var stepB = 0

    /** Grandpa throws on even rounds, grandma on odd ones. */
    private fun grandpaThrows(step: Int) = step % 2 == 0

    override fun thinkingA(s: Actor) {
        s.addAction(BarrierCommand())
        if (stepA >= rounds) {
            s.actor.clearActivity()
            s.addAction(FinishAction())
            return
        }
        s.addAnimation(if (grandpaThrows(stepA)) "play_snowballs/throw" else "play_snowballs/hit")
        stepA++
    }

    override fun thinkingB(s: Actor) {
        require(s is GrandmaSnowball)
        s.addAction(BarrierCommand())
        if (stepB >= rounds) {
            s.grandma.clearActivity()
            s.addAction(FinishAction())
            return
        }
        s.addAnimation(if (grandpaThrows(stepB)) "play_snowballs/hit" else "play_snowballs/throw")
        stepB++
    }
}
