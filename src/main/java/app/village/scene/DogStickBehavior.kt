package app.village.scene

import animal.behavior.DogPose
import animal.move.BarrierCommand
import animal.move.FinishAction
import animal.move.PlaySpineAction
import animal.move.SetFlagAction
import dog.DogScript
import dog.LieScene
import rs.lib.mp.spine.SpineTrackEntry
import ixritix.IxriTix
import geom.Vector2
import village.grandpa.GrandpaActor
import village.grandpa.GrandpaBaseScene
import village.life.Actor
import script.ActionEvent

/**
 * Scene choreographer for dog + grandpa.
 *
 * Responsibilities:
 * - Grandpa's script can play the "throw the stick" animation; the stick prop
 *   is only visible during its opening frames.
 * - When the dog asks for food, the sausage prop is placed next to grandpa
 *   and the dog eats it.
 *
 * This class holds the cross-actor state and pairing logic.
 */
class DogStickBehavior(
    a: Actor,
    b: Actor,
    startNow: PairBehavior.StartMode,
) : PairBehavior(a, b, startNow) {

    /**
     * IDLE is the starting stage; advance switches it to THROW, then FEED_SAUSAGE, on even steps.
     */
    enum class DogStage {
        IDLE,          // waiting next turn
        THROW,         // stick is thrown
        FEED_SAUSAGE   // dog is asking for sausage
    }

    /**
     * Shared by both scripts: each call of thinkingA or thinkingB adds one. Steps 0 and 1 are
     * warm-up, and with maxCycles 3 the scene finishes once step reaches 6.
     */
    private var step = 0

    /** number of cycles before the scene finishes: the warm-up, the throw and the feeding */
    private val maxCycles = 3

    private val stick: IxriTix
    private val sausage: IxriTix

    private var stage = DogStage.IDLE

    private fun startFeeding() {
        stage = DogStage.FEED_SAUSAGE
    }

    companion object {
        /**
         * Positioning offset for the sausage relative to Grandpa.
         * Values are along X/Z.
         */
        private val OFFSET = Vector2(-80f, 15f)

        /**
         * Keeps stick visible for the opening frames of the animation.
         */
        private fun updateStickVisibility(s: Actor, m: DogStickBehavior) {
            val track = 0
            // Throws IllegalStateException if track 0 has no entry, so this must only run while an
            // animation plays on track 0.
            val entry = s.creature.trackEntries[track] ?: error("Required value was null.")
            // Track time as a frame at 30 frames per second; frame 20 is reached after about 0.67
            // s.
            val keyFrame = SpineTrackEntry.toFrame(entry.getTrackTime(), 30f).toInt()
            m.stick.setVisible(keyFrame < 20)
        }

        private fun positionSausageByGrandpa(
            m: DogStickBehavior,
            grandpa: GrandpaActor,
            event: ActionEvent
        ) {
            // The sausage goes at grandpa's XZ plus OFFSET: grandpa at (200, 0) puts it at (120,
            // 15).
            m.sausage.setWorldPositionXZ(grandpa.getWorldPositionXZ().add(OFFSET))
            m.sausage.setVisible(true)

        }

        private fun updateEatingVisibility(s: Actor, m: DogStickBehavior, dogScript: DogScript) {
            val track = 0
            val entry = s.creature.trackEntries[track] ?: error("Required value was null.")
            val keyFrame = SpineTrackEntry.toFrame(entry.getTrackTime(), 30f).toInt()
            // The sausage prop shows for frames 0 to 19 and the dog holds it from frame 20, so
            // only one of the two is visible at a time.
            m.sausage.setVisible(keyFrame < 20)

            dogScript.setHoldingSausage(keyFrame >= 20)
        }
    }

    init {
        stick = IxriTix(a.actor.landscapeView).also { a.world.container.addChild(it) }
        sausage = IxriTix(a.actor.landscapeView).also { a.world.container.addChild(it) }
    }

    override fun onStop() {
        // A stopped pair leaves no sausage showing.
        sausage.setVisible(false)
    }

    override fun onSetup() { }

    /**
     * Grandpa script for the dog scene.
     * Drives his turn-taking and sausage handoff.
     */
    override fun thinkingA(s: Actor) {
        // Also smart-casts s so its grandpa can be read; any other actor type throws
        // IllegalArgumentException.
        require(s is GrandpaBaseScene)
        val grandpa = s.grandpa

        when {
            step < 2 -> {
                s.addCommand(SetFlagAction(false))
                s.addDelay(500)
                advance(step + 1)
            }
            (step / 2) >= maxCycles -> {
                s.addCommand(BarrierCommand())
                s.addCommand(SetFlagAction(false))
                s.creature.clearActivity()
                // Ends the scene. The return skips advance, so step stops growing from this
                // script.
                s.addCommand(FinishAction())
                return
            }
            else -> {
                s.addCommand(BarrierCommand())

                when (stage) {
                    DogStage.THROW -> {
                        s.addCommand(PlaySpineAction("dog/throw_stick").apply {
                            // Runs every tick so the stick disappears once the throw passes frame
                            // 20.
                            onTick { updateStickVisibility(s, this@DogStickBehavior) }
                        })
                        s.addCommand(SetFlagAction(false))
                    }

                    DogStage.FEED_SAUSAGE -> {
                        s.playScript("dog/sosiska")
                        // Places and shows the sausage next to grandpa when the queued script
                        // raises an action event.
                        s.addCallback { event -> positionSausageByGrandpa(this, grandpa, event) }
                        s.addCommand(SetFlagAction(false))
                    }

                    else -> Unit
                }

                advance(step + 1)
            }
        }
    }

    /**
     * Dog script for the scene.
     * Handles stick play, or asking for and eating the sausage.
     */
    override fun thinkingB(s: Actor) {
        require(s is LieScene)
        val dogScript = s.dog

        when {
            step < 2 -> {
                s.setPose(DogPose.STAND)
                advance(step + 1)
            }
            (step / 2) >= maxCycles -> {
                s.addCommand(BarrierCommand())
                s.dog.clearActivity()
                s.addCommand(FinishAction())
                return
            }
            else -> {
                s.addCommand(BarrierCommand())

                when (stage) {
                    DogStage.THROW -> {
                        s.queueScript("scene/stick_play/default_to_waiting")
                        // Four waiting loops between the lead-in and the back, front and release
                        // scripts.
                        repeat(4) { s.queueScript("scene/stick_play/waiting") }
                        s.playScript("scene/stick_play/back_all")
                        s.playScript("scene/stick_play/front")
                        s.playScript("scene/stick_play/release")
                    }

                    DogStage.FEED_SAUSAGE -> {
                        repeat(2) { s.queueScript("scene/stick_play/asking") }
                        s.addCommand(PlaySpineAction("scene/eat/sausage").apply {
                            onTick { updateEatingVisibility(s, this@DogStickBehavior, dogScript) }
                        })
                    }

                    else -> Unit
                }

                advance(step + 1)
            }
        }
    }

    /**
     * Advances internal step and toggles stage where appropriate.
     *
     * Every even step starts a cycle: the first throws the stick, the next feeds the sausage.
     */
    private fun advance(newStep: Int) {
        step = newStep

        // Odd steps leave the stage unchanged, so both scripts of a cycle see the same stage.
        if ((step % 2) == 0) {
            if (stage == DogStage.THROW) startFeeding() else stage = DogStage.THROW
        }
    }
}
