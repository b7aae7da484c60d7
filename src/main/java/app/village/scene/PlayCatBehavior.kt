/*
 * Plays a random-length play scene between a grandma script and a cat script that share one step
 * counter. Each side's call advances step by one, so two calls make a round; the first two steps
 * play the start clips. Later rounds play either the fall or default clip, chosen once per round,
 * and when step/2 reaches maxRounds each side plays its end clip, clears its activity and queues a
 * finish.
 */
package app.village.scene

import animal.behavior.DogPose
import animal.move.BarrierCommand
import animal.move.FinishAction
import app.grandma.GrandmaScript
import cat.behavior.CatScript
import kotlin.random.Random
import village.life.Actor

class PlayCatBehavior(
    a: Actor,
    b: Actor,
    startNow: StartMode
) : PairBehavior(a, b, startNow) {

    /**
     * From 4 to 9 inclusive. Play rounds begin at step 2, so maxRounds 4 gives three rounds (steps
     * 2 to 7) before step 8 ends the scene.
     */
    private val maxRounds: Int = Random.nextInt(4, 10)
    private var step = 0
    /**
     * Shared so both sides play the same variant within a round when their calls alternate.
     */
    private var falling = false

    private fun rollFall() {
        // True with 20 percent chance.
        falling = Random.nextFloat() < 0.2f
    }

    // A new fall roll is made at the start of every round (two steps per round).
    private fun setStep(e: Int) {
        // E.g. 1 to 2 rolls a new fall value, 2 to 3 keeps it.
        step = e
        if (e % 2 == 0) rollFall()
    }

    override fun thinkingA(s: Actor) {
        require(s is GrandmaScript)
        // Steps 0 and 1 are the start, one call from each side when they alternate.
        if (step < 2) {
            s.startAnimation("play_cat/start")
            setStep(step + 1)
            return
        }
        // The end branch does not advance step, so the other side sees the same count and ends
        // too.
        if (step / 2 >= maxRounds) {
            s.addAction(BarrierCommand())
            s.addAnimation("play_cat/end")
            s.grandma.clearActivity()
            s.addAction(FinishAction())
            return
        }
        if (falling) {
            s.addAction(BarrierCommand())
            s.addAnimation("play_cat/fall")
        } else {
            s.addAction(BarrierCommand())
            s.addAnimation("play_cat/default")
        }
        setStep(step + 1)
    }

    override fun thinkingB(s: Actor) {
        require(s is CatScript)
        if (step < 2) {
            s.setPose(DogPose.STAND)
            s.startAnimation("scene/play/start")
            setStep(step + 1)
            return
        }
        if (step / 2 >= maxRounds) {
            s.addAction(BarrierCommand())
            s.addAnimation("scene/play/end")
            s.cat.clearActivity()
            s.addAction(FinishAction())
            return
        }
        if (falling) {
            s.addAction(BarrierCommand())
            s.addAnimation("scene/play/fall")
        } else {
            s.addAction(BarrierCommand())
            s.addAnimation("scene/play/default")
        }
        setStep(step + 1)
    }

    companion object {
    }
}
