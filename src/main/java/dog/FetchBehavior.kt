/*
 * Runs the dog's part of grandpa's fetch scene. Each subscribed dog_fetch event reaches
 * handleFetchEvent, which mostly enqueues a command sequence: fetchReady is cleared first and set
 * again by a final callback. Inner commands drive the stick hold from spine track progress. A
 * catch is accepted only while stickHeld is set by TakeStickAction or JumpAction, and each
 * accepted catch fires eventDispatcher once. onActivate attaches the stick, brings the dog to spot
 * 0 and queues a sit.
 */
package dog

import animal.move.TurnAction
import animal.move.AnimationAction
import animal.move.BaseCommand
import animal.move.DelayAction
import animal.move.GoWalkAction
import animal.move.JumpMoveAction
import animal.move.PlaySpineAction
import animal.move.ResetPoseAction
import animal.move.SetAutoTurnAction
import animal.move.SetEnabledAction
import animal.move.SetFlagAction
import animal.move.StopMoveCommand
import color.createColorTransform
import events.EventSource
import geom.Constants
import geom.Vector2
import rs.core.event.Signal
import ixritix.AnimationEvent
import ixritix.IxriTix
import timing.Cooldown
import village.grandpa.DogFetchScene
import village.life.cancelAll
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min

class FetchBehavior(dog: Dog) : DogBehaviour(dog), EventSource.EventListener {
    /**
     * Arms the catch. It is set when TakeStickAction or JumpAction starts, and cleared by an
     * accepted catch and by onActionStarted whenever an action starts.
     */
    private var stickHeld = false
    /**
     * Cleared when onActivate or an event queues a sequence, and set to true by the callback that
     * ends that sequence.
     */
    private var fetchReady = false
    /**
     * Dispatched once for each catch that handleFetchEvent accepts, and exposed through
     * getEventDispatcher.
     */
    private var eventDispatcher: Signal = Signal()

    private val cooldown = Cooldown(1)

    /**
     * Looked up on every access. It is null whenever grandpa's script is not a DogFetchScene,
     * which is why each use below is null-safe.
     */
    private val script: DogFetchScene?
        get() = village.grandpa.script as? DogFetchScene

    private val stickActor: IxriTix?
        get() = script?.stickSprite

    /**
     * Clears the catch flag before the base class handles the new action.
     */
    override fun onActionStarted(v: BaseCommand) {
        stickHeld = false
        super.onActionStarted(v)
    }

    private var sausageHighlight = true

    /**
     * Keeps the flag and applies a color transform built from 1 or 0 to the sausage slot of the
     * spine object.
     */
    private fun setSausageHighlight(value: Boolean) {
        this.sausageHighlight = value
        spineObject.setSlotColorTransform("Dog_profile-sausage_1", createColorTransform(if (value) 1.0f else 0.0f))
    }

    inner class EatSausageAction : BaseCommand() {
        override val name = "eatSausage"
        override fun getName2(): String {
            return name
        }

        /**
         * Track 0 carries the eat animation started below; the callback given to waitTrack turns
         * the sausage highlight off.
         */
        override fun update2(dt: Float) {
            waitTrack(0, dt) {
                setSausageHighlight(false)
            }
        }

        override fun start() {
            // Hides the scene's sausage sprite and turns the highlight on for the eating clip;
            // zeroing all three velocity components keeps the dog from drifting while it eats.
            script?.sausageSprite?.visible = false

            this@FetchBehavior.setSausageHighlight(true)

            this@FetchBehavior.motion.velocity.apply {
                getComponents()[0] = 0f
                getComponents()[1] = 0f
                getComponents()[2] = 0f
            }
            this@FetchBehavior.getAnimator().playEvent(0, AnimationEvent("scene/eat/sausage", false, false))
        }
    }

    /**
     * The stick stays enabled until a dog_fetch_finish event disables it, so leaving before that
     * asks the running scene to end.
     */
    override fun onLeave() {
        getIxriTix().removeAttachment("stick", "Stick-stick")
        script?.let {
            if (getDogActor().isStickEnabled()) {
                it.endRequested = true
            }
        }
    }

    override fun unregisterEvents() {
        getEvents().unsubscribe(this)
    }

    override fun registerEvents() {
        // All eight event names go to this same listener, and onEvent routes each of them through
        // handleFetchEvent by name.
        getEvents().subscribe("dog_fetch", this)
        getEvents().subscribe("dog_fetch_finish", this)
        getEvents().subscribe("dog_fetch_sausage", this)
        getEvents().subscribe("dog_fetch_jump", this)
        getEvents().subscribe("dog_fetch_catch", this)
        getEvents().subscribe("dog_fetch_throwover_start", this)
        getEvents().subscribe("dog_fetch_go_to_initial", this)
        getEvents().subscribe("dog_fetch_pet", this)
    }

    override fun onActivate() {
        if (!getIxriTix().isVisible) {
            spawn()
        }

        setSausageHighlight(false)

        fetchReady = false
        getIxriTix().addAttachment(
            "Stick-stick",
            "Stick/stick",
            0f,
            DogFetchScene.stickScale.getCoords()[1] / body.getScale(),
            -20f, 0f, 0f, 0f, 0f, 0f, true,
            "stick"
        )
        // Starts with a stick hold of 0 and the stick enabled; dog_fetch_finish and onLeave both
        // check the enabled flag.
        getDogActor().setStickHold(0f)
        setSausageHighlight(false)
        getDogActor().setStickEnabled(true)

        // Drops whatever was queued before the approach sequence below is built.
        getCommands().cancelAll()

        // Bit 0 of the flags chooses an instant snap to a point 30 units past spot 0 on z; for
        // example, spot (40, 10) puts the dog at x 40, z 40. The snap also clears velocity and
        // animation tracks and sets direction 2. Otherwise the dog walks to the same point.
        if ((getFlags() and 1u) != 0u) {
            val pos = getSpots().getSpot(0).getPosition()
            body.setWorldX(pos.getCoords()[0])
            body.setWorldZ(pos.getCoords()[1] + 30f)

            this@FetchBehavior.motion.velocity.apply {
                getComponents()[0] = 0f
                getComponents()[1] = 0f
                getComponents()[2] = 0f
            }
            this@FetchBehavior.getAnimator().clearTracks()

            setDirection(2)
        } else {
            enqueue(SetAutoTurnAction(true))
            enqueue(GoWalkAction(5, Vector2(0f, 30f)))
            enqueue(AnimationAction("walk"))
            val pos = getSpots().getSpot(0).getPosition()
            // Same target as the snap branch; stop makes the dog halt there.
            val walkAction = GoWalkAction(Vector2(pos.getCoords()[0], pos.getCoords()[1] + 30f))
            walkAction.stop = true
            enqueue(walkAction)
        }
        // Both branches end with a sit, a delay of 1000 and the callback that marks the dog ready.
        enqueue(PlaySpineAction("sit/start"))
        enqueueDelay(1000L)
        enqueueCallback { fetchReady = true }
    }

    override fun onDispose() {
    }

    /** While grandpa's fetch scene runs, the dog waits for its next event. */
    override fun onIdle() {
        if (script?.isRunning == true) enqueueDelay(100L)
    }

    inner class PutStickAction : BaseCommand() {
        override val name = "putStick"

        override fun getName2(): String {
            return name
        }

        override fun update2(dt: Float) {
            // Track 2 is where start plays the head-down clip; without that track the action
            // throws.
            val entry = getIxriTix().getTracks()[2] ?: throw IllegalStateException("Required value was null.")

            // Fraction of the clip played, wrapped by % 1: 1.5 of 2.0 gives 0.75, while exactly
            // 2.0 of 2.0 wraps to 0 before the clamp.
            val time = (entry.getTrackTime() / entry.getTrackDuration()) % 1f
            val t = min(max(time, 0.0f), 1.0f)
            getDogActor().setStickHold(Constants.smoothStep(t, 0.55f, 0.45f))

            // Leave the stick on the ground once it is mostly out of the mouth
            stickActor?.let {
                // Checked on every update, so once the hold drops below 0.5 the stick is
                // repositioned each time. Its x follows the body plus stickEndOffset, its y is the
                // offset value itself, and its z sits one unit past the body's z.
                if (getDogActor().getStickHold() < 0.5f) {
                    it.setWorldX(body.getWorldX() + DogFetchScene.stickEndOffset.getCoords()[0])
                    it.setWorldY(DogFetchScene.stickEndOffset.getCoords()[1])
                    it.setWorldZ(body.getWorldZ() + 1f)
                    it.setRotation(0f)
                    it.setVisible(true)
                }
            }

            // When waitTrack reports on track 2, the hold is forced to 0 whatever the last
            // smoothStep value was.
            waitTrack(2, dt) {
                getDogActor().setStickHold(0.0f)
            }
        }

        override fun start() {
            getAnimator().playAnimation(0, "walk/stay", false, false)
            getAnimator().playAnimation(2, "idle/tracks/head_stick_down", false, false)
        }
    }

    inner class TakeStickAction : BaseCommand() {
        override val name = "takeStick"
        override fun getName2(): String {
            return name
        }

        override fun update2(dt: Float) {
            val entry = getIxriTix().getTracks()[2]
            val stick = stickActor
            // Nothing moves when track 2 is missing, no catch is armed or the scene has no stick;
            // the waitTrack fallback below still runs.
            if (entry == null || !stickHeld || stick == null) {
            } else {
                // Pull the stick towards the dog's mouth
                val stickX = stick.getWorldX()
                val targetX = body.getWorldX() + DogFetchScene.throwOverOffset.getCoords()[0]
                // The gap to the target shrinks by exp(-dt) each update, e.g. dt = 0.1 keeps about
                // 90% of it.
                stick.setWorldX(targetX + (stickX - targetX) * exp(-dt))

                val stickY = stick.getWorldY()
                val targetY = body.getWorldY() + DogFetchScene.throwOverOffset.getCoords()[1]
                stick.setWorldY(targetY + (stickY - targetY) * exp(-dt))

                // Depth is copied directly rather than eased.
                stick.setWorldZ(body.getWorldZ())

                val time = (entry.getTrackTime() / entry.getTrackDuration()) % 1f
                // Uses the same wrapped track fraction as PutStickAction, passed to smoothStep
                // with this action's own edges.
                getDogActor().setStickHold(Constants.smoothStep(time, 0.45f, 0.51666665f))

                // Caught once the stick is fully in the mouth
                if (getDogActor().getStickHold() > 0.9999f) {
                    // An accepted catch clears stickHeld, so later updates skip this branch and
                    // repeated catch events are ignored.
                    handleFetchEvent(EventSource.DogEvent("dog_fetch_catch", this@FetchBehavior))
                }
            }
            // Fallback in case the hold never passes the threshold before track 2 ends. It does
            // nothing when the catch was already accepted, because stickHeld is then false.
            waitTrack(2, dt) {
                handleFetchEvent(EventSource.DogEvent("dog_fetch_catch", this@FetchBehavior))
            }
        }

        override fun start() {
            // Arms the catch before the head-up clip starts on track 2.
            this@FetchBehavior.stickHeld = true
            getAnimator().playAnimation(0, "walk/stay", false, false)
            getAnimator().playAnimation(2, "idle/tracks/head_stick_up", false, false)
        }
    }

    inner class JumpAction : BaseCommand() {
        override val name = "jump"
        override fun getName2(): String {
            return name
        }

        override fun update2(dt: Float) {
            // For a jump, the catch is raised when track 0, which plays the jump event, reports
            // through waitTrack.
            waitTrack(0, dt) {
                handleFetchEvent(EventSource.DogEvent("dog_fetch_catch", this@FetchBehavior))
            }
        }

        override fun start() {
            // Starts with a stick hold of 0, faces the home direction and arms the catch so the
            // end of the jump can take the stick.
            getAnimator().playEvent(0, AnimationEvent("jump/default_head_stick", false, true))
            getDogActor().setStickHold(0f)
            turnTo(getHomeDirection())
            this@FetchBehavior.stickHeld = true
        }
    }

    override fun onEvent(value: Any?) {
        // Throws for null or for any value that is not a DogEvent.
        handleFetchEvent(value as EventSource.DogEvent)
    }

    fun handleFetchEvent(event: EventSource.DogEvent) {
        // Only dog_fetch_finish and dog_fetch_catch act at once; the other branches only queue
        // commands, and unknown names are ignored.
        when (event.getName()) {
            "dog_fetch_sausage" -> {
                fetchReady = false
                enqueue(DelayAction(1000))
                enqueue(SetEnabledAction(true))
                enqueue(AnimationAction("walk"))
                // The walk target takes DogFetchScene.rotationBase as its x coordinate and 27 as
                // its second coordinate.
                enqueue(GoWalkAction(1, Vector2(DogFetchScene.rotationBase, 27f)))
                enqueue(EatSausageAction())
                enqueueCallback { fetchReady = true }
            }

            "dog_fetch_pet" -> {
                // Wraps ResetPoseAction between SetStickHeldAction(false) and
                // SetStickHeldAction(true), and leaves fetchReady untouched.
                enqueue(SetStickHeldAction(false))
                enqueue(ResetPoseAction())
                enqueue(SetStickHeldAction(true))
            }

            "dog_fetch_finish" -> {
                // The attachment is removed every time, but the early return keeps finish from
                // running twice, because a second finish event finds the stick already disabled.
                getIxriTix().removeAttachment("stick", "Stick-stick")

                if (!getDogActor().isStickEnabled()) {
                    return
                }
                getDogActor().setStickEnabled(false)
                getDogActor().setStickHold(0f)
                finish()
            }

            "dog_fetch_catch" -> {
                if (stickHeld) {
                    // Listeners run before the flag is cleared and the hold is set to 1.
                    eventDispatcher.dispatch()
                    stickHeld = false
                    getDogActor().setStickHold(1f)
                }
            }

            "dog_fetch_jump" -> {
                fetchReady = false
                // After a delay of 1500 the jump takes the stick. The dog then moves to (-90, 27)
                // between an enable step and a disable step, and puts the stick down.
                enqueue(DelayAction(1500))
                enqueue(JumpAction())
                enqueue(SetEnabledAction(true))
                enqueue(GoWalkAction(1, Vector2(-90f, 27f)))
                enqueue(SetEnabledAction(false))
                enqueue(SetFlagAction(false))
                enqueue(PutStickAction())
                enqueueCallback { fetchReady = true }
            }

            "dog_fetch_throwover_start" -> {
                fetchReady = false

                enqueue(DelayAction(750))
                enqueue(SetStickHeldAction(false))
                enqueue(ClearStickAction())
                enqueue(StopMovementAction())
                enqueue(SetHeadPoseAction(0))
                enqueue(JumpMoveAction(23, JumpMoveAction.Mode.MOVE_OFFSET).apply { setOffset(Vector2(0f, 30f)) })
                enqueue(StopMoveCommand())
                // NOTE: Pick up the stick start
                enqueue(JumpMoveAction(5, JumpMoveAction.Mode.MOVE_OFFSET).apply { setOffset(Vector2(-event.getValue(), 30f)) })
                enqueue(TakeStickAction())
                enqueue(SetStickHeldAction(true))
                // NOTE: Pick up the stick end
                enqueue(SetHeadPoseAction(1))
                enqueue(JumpMoveAction(23, JumpMoveAction.Mode.MOVE_OFFSET).apply { setOffset(Vector2(0f, 30f)) })
                enqueue(SetEnabledAction(true))
                enqueue(JumpMoveAction(1, JumpMoveAction.Mode.MOVE_OFFSET).apply { setOffset(Vector2(-90f, 27f)) })
                enqueue(SetEnabledAction(false))
                enqueue(SetFlagAction(false))
                enqueue(PutStickAction())
                enqueueCallback { fetchReady = true }
            }

            "dog_fetch_go_to_initial" -> {
                fetchReady = false

                enqueue(SetStickHeldAction(false))

                // cooldown.check() picks the opening. One branch moves to (0, 27) and turns with
                // TurnAction(1); the other only sets head pose 0. Both then share the tail below.
                if (cooldown.check()) {
                    enqueue(JumpMoveAction(1, JumpMoveAction.Mode.MOVE_OFFSET).apply { setOffset(Vector2(0f, 27f)) })
                    enqueue(ClearStickAction())
                    enqueue(StopMovementAction())
                    enqueue(TurnAction(1))
                    enqueue(SetAutoTurnAction(true))
                } else {
                    enqueue(ClearStickAction())
                    enqueue(StopMovementAction())
                    enqueue(SetHeadPoseAction(0))
                }

                // The common tail moves to (0, 30), turns with TurnAction(2), stops, makes a final
                // offset move, sits and applies SetStickHeldAction(true) before marking the dog
                // ready.
                enqueue(JumpMoveAction(5, JumpMoveAction.Mode.MOVE_OFFSET).apply { setOffset(Vector2(0f, 30f)) })
                enqueue(ClearStickAction())
                enqueue(StopMovementAction())
                enqueue(TurnAction(2))
                enqueue(StopMoveCommand())
                enqueue(JumpMoveAction(0, JumpMoveAction.Mode.MOVE_OFFSET).apply { setOffset(Vector2(0f, 30f)) })
                enqueue(PlaySpineAction("sit/start"))
                enqueue(SetStickHeldAction(true))

                enqueueCallback { fetchReady = true }
            }
        }
    }

    fun getEventDispatcher(): Signal {
        return this.eventDispatcher
    }

    fun isFetchReady(): Boolean {
        return this.fetchReady
    }

    companion object
}
