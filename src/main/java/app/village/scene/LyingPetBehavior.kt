/*
 * Pairs a lying dog scene with a bench human who pets it once. The dog side lies down, plays the
 * petting clip for the given human kind, returns to the default lie clip and waits. The bench side
 * plays its pet clip on its first call; on its second call it finishes and sets a flag that makes
 * the dog side finish on its next call.
 */
package app.village.scene

import animal.move.BarrierCommand
import animal.move.DelayAction
import animal.move.FinishAction
import app.grandma.BenchActor
import dog.LieScene
import village.grandpa.GrandpaBench
import village.life.Actor
import village.life.HumanKind

class LyingPetBehavior(
    a: Actor,
    b: Actor,
    private val human: HumanKind
) : PairBehavior(a, b, StartMode.BOTH) {
    /**
     * Pet rounds thinkingB still queues; starting at 1 gives one round before it finishes.
     */
    private var remaining = 1
    /**
     * Written only by thinkingB and read by thinkingA, so the dog side ends after the bench side.
     */
    private var finished = false

    override fun thinkingA(s: Actor) {
        require(s is LieScene)
        if (finished) {
            s.script().execute(FinishAction())
            return
        }
        s.addAction(BarrierCommand())
        s.addAction(s.LieDown(true))
        // Any kind other than GRANDPA, including GRANDMA, gets the grandma clip.
        s.addAction(s.PlayAnimation(if (human == HumanKind.GRANDPA) "lie/petting_grandpa" else "lie/petting_grandma"))
        s.addAction(s.PlayAnimation("idle/lie_default"))
        s.addAction(DelayAction(1000))
    }

    override fun thinkingB(s: Actor) {
        if (remaining == 0) {
            s.script().execute(FinishAction())
            finished = true
            return
        }
        remaining--
        s.addAction(BarrierCommand())
        // Only GRANDPA and GRANDMA queue a clip; any other kind gets just the barrier. A bench of
        // the wrong type fails the check.
        if (human == HumanKind.GRANDPA) {
            val s = s as? GrandpaBench
            check(s != null)
            s.addAction(s.PlayAnimation("bench/pet_dog"))
        } else if (human == HumanKind.GRANDMA) {
            val s = s as? BenchActor
            check(s != null)
            s.addAction(s.PlayAnimation("bench/pet_dog"))
        }
    }
}
