/*
 * Runs a clap game between actor A and actor B over repeated thinking calls that share firstRun,
 * step and two values drawn once per instance. On its first call each side plays a start script,
 * and only B's first call clears firstRun, so A must think first to take that branch too. Each
 * later call queues one ClapAction and adds one to step. Once step reaches rounds * 2, both sides
 * queue a confused clap and a consolation instead, then finish.
 */
package app.village.scene

import animal.move.BarrierCommand
import animal.move.BaseCommand
import animal.move.FinishAction
import app.grandma.Grandma
import app.grandma.GrandmaPattyCake
import audio.SoundHandle
import kotlin.random.Random
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import ixritix.AnimationEvent
import village.grandpa.GrandpaActor
import village.grandpa.PattyCakeActivity
import village.life.Actor
import script.ActionEvent
import kotlin.math.floor

/**
 * Implements the “Patty-cake” clap game between grandma and grandpa.
 *
 * After a random number of rounds both play a confused animation and then
 * a consolation animation. Pseudo-Z keeps grandpa drawn relative to grandma.
 */
class PattyCakeBehavior(
    a: Actor,
    b: Actor,
    startNow: PairBehavior.StartMode,
) : PairBehavior(a, b, startNow) {
    private var firstRun = true
    private var step = 0
    /**
     * Ranges from 5 to 19, because the upper bound 20 is exclusive.
     */
    private val rounds = Random.nextInt(5, 20)
    /**
     * True with probability 0.7. It picks the animation variants, B's happy dance and laughter,
     * A's scratch request, and whether A uses GrandpaWinAction.
     */
    private val altVoice = Random.nextDouble() < 0.7

    private val confusedAnim
        get() = if (altVoice) "patty_cake/confused" else "patty_cake/confused2"

    private val consolationAnim
        get() = if (altVoice) "patty_cake/consolation" else "patty_cake/consolation2"

    override fun onStop() {
        // These casts throw if the screen actors are not of these types.
        val grandpa = actorA.screenActor as GrandpaActor
        val grandma = actorB.screenActor as Grandma

        grandpa.setPseudoZ(Float.NaN)

        if (!grandma.isVisible()) {
            grandpa.switchToGrandma()
        }
    }
    override fun thinkingA(s: Actor) {
        require(s is PattyCakeActivity)
        s.scratchRequested = !altVoice
        val grandpa = s.screenActor as GrandpaActor

        if (firstRun) {
            // A starts one below B's world Z before the start script plays.
            s.screenActor.setPseudoZ(actorB.creature.getWorldZ() - 1f)
            s.playScript("patty_cake/start")
            grandpa.attachGrandma()
            return
        }

        // Both sides add to the same step, so each round takes one clap call from each side. For
        // example, rounds 5 ends after ten clap calls.
        if (step >= rounds * 2) {
            s.addCommand(BarrierCommand())
            queueAnim(s, confusedAnim)
            // On events this calls switchToGrandma and moves A to one above B's world Z.
            s.addCallback { event ->
                finishGrandpaAction(grandpa, s, this, event)
            }

            s.addCommand(BarrierCommand())

            if (!altVoice) {
                // Without altVoice, the consolation runs as a spine animation through
                // GrandpaWinAction, so that its candy-pass event can move A's depth. Otherwise it
                // runs as a script.
                s.addCommand(GrandpaWinAction(consolationAnim))
            } else {
                s.playScript(consolationAnim)
            }

            // After the consolation, A's pseudo-Z is set back to NaN.
            s.addCallback { event ->
                clearPseudoZ(s, event)
            }
            grandpa.clearActivity()
            s.addCommand(FinishAction())
            return
        }

        s.addCommand(BarrierCommand())
        queueAnim(s, "patty_cake/default")

        step++
    }

    override fun thinkingB(s: Actor) {
        require(s is GrandmaPattyCake)

        // Set on every call, so B's dance mood follows altVoice for the whole game.
        s.setDanceHappy(altVoice)

        if (firstRun) {
            s.playScript("patty_cake/start")
            firstRun = false
            return
        }

        if (step >= rounds * 2) {
            s.addCommand(BarrierCommand())
            queueAnim(s, confusedAnim)

            if (altVoice) {
                s.playScript("patty_cake/laughter")
            }

            s.addCommand(BarrierCommand())
            s.playScript(consolationAnim)
            s.grandma.clearActivity()
            s.addCommand(FinishAction())
            return
        }

        s.addCommand(BarrierCommand())
        queueAnim(s, "patty_cake/default")
        step++
    }

    companion object {

        private fun finishGrandpaAction(
            grandpa: GrandpaActor,
            s: Actor,
            behavior: PattyCakeBehavior,
            event: ActionEvent
        ) {
            grandpa.switchToGrandma()
            s.screenActor.setPseudoZ(behavior.actorB.creature.getWorldZ() + 1f)
        }

        private fun clearPseudoZ(
            s: Actor,
            event: ActionEvent
        ) {
            s.screenActor.setPseudoZ(Float.NaN)
        }

    }

    private inner class ClapAction(
        private val animName: String
    ): BaseCommand() {
        override fun getName2(): String = "clap"

        override fun update2(f: Float) {
            waitTrack(0, f)
        }

        override fun start() {
            // The time scale is computed when the clap starts, not when it is queued, so it uses
            // step at that moment.
            val entry = actor.animationState.setAnimation(0, AnimationEvent(animName, false, timeScale = clapTimeScale()))
            entry?.setListener { state: SpineAnimationState, type: Int, entry: SpineTrackEntry, s: String ->
                onClapEvent(this, state, type, entry, s)
            }
        }

        private fun onClapEvent(a: ClapAction, state: SpineAnimationState, type: Int, entry: SpineTrackEntry, eventName: String) {
            // Only listener events of type 5 are handled. A "clap" or "clap_double" event plays
            // one of nine sound variants (h is 1 to 9), and any other name plays nothing.
            if (type != 5) return
            val h = Random.nextInt(1, 10)
            val s = when (eventName) {
                "clap" -> "clap$h"
                "clap_double" -> "clapd$h"
                else -> null
            }
            s?.let { SoundHandle(it).play() }
        }

    }

    private inner class GrandpaWinAction(private val animName: String) : BaseCommand() {


        override fun getName2(): String = "grandpaWin"

        override fun update2(f: Float) {
            waitTrack(0, f)
        }

        override fun start() {
            val trackEntry = this.actor.animationState.setAnimation(0, AnimationEvent(animName, false))
            trackEntry?.setListener { state: SpineAnimationState, type: Int, entry: SpineTrackEntry, s: String ->
                onCandyPassEvent(this, this@PattyCakeBehavior, state, type, entry, s)
            }
        }

        /**
         * Handles the “candy pass” event from the spine animation: when the
         * "after_candy_pass" event is received, the actor's pseudo-Z is set
         * relative to grandma.
         */
        private fun onCandyPassEvent(
            action: GrandpaWinAction,
            behavior: PattyCakeBehavior,
            state: SpineAnimationState,
            type: Int,
            entry: SpineTrackEntry,
            s: String
        ) {
            if (type != 5) return
            if (s == "after_candy_pass") {
                // After the candy pass, A goes back to one below B's world Z, replacing the +1 set
                // by finishGrandpaAction.
                action.actor.screenActor.setPseudoZ(behavior.actorB.creature.getWorldZ() - 1f)
            }
        }
    }


    /** Grows from 1.5 to 3 as the rounds go on. */
    private fun clapTimeScale(): Float {
        // floor(step / 2f) counts completed rounds. With rounds 10 and step 10, the result is (5 /
        // 10 + 1) * 1.5 = 2.25. The confused clap starts at step rounds * 2 and gets 3.
        return ((floor(step / 2f) / rounds) + 1) * 1.5f
    }

    private fun queueAnim(actor: Actor, animName: String) {
        actor.addCommand(ClapAction(animName))
    }
}
