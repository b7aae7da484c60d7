/*
 * Seats the actor on the bench and loops idle and chicken-feeding animations until rain starts or
 * elapsed time passes 120, then walks it home. buildScript queues the opening: exit the house, an
 * optional stretch, a jump onto the seat, sitting, and one feed animation. It then subscribes to
 * "rain". Each later onIdle call queues either one more random action or the walk home.
 * feedPending is shared by every IndexedActionState, so each playback of the feed animation feeds
 * the chickens once.
 */
package village.grandpa

import character.CharacterScript
import events.EventSource
import geom.Vector2
import random.WeightedRandom
import animal.move.AnimationAction
import animal.move.BaseCommand
import script.EnterHouseCommand
import script.FinishCommand
import script.GoToPointCommand
import animal.move.JumpMoveAction
import ixritix.AnimationEvent
import ixritix.IxriTix

class GrandpaBenchChickenFeedScene(actor: IxriTix) : GrandpaBaseScene(
    "grandpa_bench_chicken_feed",
    actor
), EventSource.EventListener {

    /**
     * Set only by onRainEvent, and read by onIdle to end the scene before the time limit.
     */
    private var rainStarted = false

    /**
     * Reset at the start of each IndexedActionState and cleared once the chickens are fed, which
     * keeps feeding to one call per playback.
     */
    private var feedPending: Boolean = true

    /**
     * Matches the subscribe at the end of buildScript, so a disposed scene gets no more rain
     * events.
     */
    override fun onDispose() {
        super.onDispose()
        getEvents().unsubscribe(this)
    }

    companion object {

    }

    override fun onIdle() {
        // Either condition queues the full exit sequence. FinishCommand comes last, after the
        // actor is hidden inside the house.
        if (rainStarted || (getElapsedTime() > 120)) {
            addCommand(GetUpState())
            addCommand(GoToPointCommand(2))
            addCommand(EnterHouseCommand())
            addCommand(CharacterScript.HideCommand())
            addCommand(FinishCommand())

        } else {
            // The randomizer yields index 1, 2 or 3, which selects the matching entry in
            // animations.
            addCommand(IndexedActionState(randomizer.next()))
        }
    }

    override fun buildScript() {
        exitHouse()
        // The stretch is added only while the actor is stiff and the head is not already busy.
        if (grandpaData.isStiff() && !getHead().isBusy()) addCommand(StretchState())

        // The x offset comes from the bench controller for this actor view, and y is a fixed 65.
        val seatOffset = Vector2(village.benchController.getSeatOffset(actorView), 65f)
        val jump = JumpMoveAction(34, JumpMoveAction.Mode.MOVE_OFFSET)
        jump.setOffset(seatOffset)
        addCommand(jump)

        addCommand(SitState())
        // The first action after sitting is always index 3, the feed animation.
        addCommand(IndexedActionState(3))

        super.buildScript()
        val events = getEvents()
        events.subscribe("rain", this)
    }

    /**
     * The unchecked cast means any event that is not a DogEvent throws ClassCastException.
     */
    override fun onEvent(event: Any?) {
        onRainEvent(event as EventSource.DogEvent)
    }

    fun onRainEvent(event: EventSource.DogEvent) {
        if (event.getName() == "rain") {
            rainStarted = true
            addCommand(AnimationAction("run"))
        }
    }

    inner class SitState : BaseCommand() {
        override fun getName2() = "sit"
        override fun start() {
            getAnimator().play(0, animations[0], false)
        }

        override fun update2(delta: Float) {
            waitTrack(0, delta)
            advanceActor(delta)
        }


    }

    /**
     * Reuses the sit animation, but starts it through an AnimationEvent with its own flags instead
     * of play.
     */
    inner class GetUpState : BaseCommand() {
        override fun getName2() = "getup"
        override fun start() {
            val e = getAnimator()
            e.setAnimation(0, AnimationEvent(animations[0], false, false, true))
        }

        override fun update2(delta: Float) {
            waitTrack(0, delta)
            advanceActor(delta)
        }

    }

    inner class IndexedActionState(private val index: Int) : BaseCommand() {
        override val name = "action($index)"
        override fun getName2() = name
        override fun start() {
            feedPending = true
            getAnimator().play(0, animations[index], false)
        }

        override fun update2(delta: Float) {
            val track = getSpineState().getTracks()[0]
            if (index == 3 && feedPending && track != null) {
                // Example: trackTime 1.2 of trackDuration 2.0 gives 0.6, which is over 0.5, so
                // feed(34) runs and the flag blocks a repeat on later frames.
                val progress = track.trackTime / track.trackDuration
                if (progress > 0.5f) {
                    getFarm().getChickens().feed(34)
                    feedPending = false
                }
            }
            waitTrack(0, delta)
            advanceActor(delta)
        }
    }

    /**
     * Weights 1, 1 and 2 pair with indices 1, 2 and 3.
     */
    private val randomizer = WeightedRandom(
        arrayOf(
            Pair(1f, 1),
            Pair(1f, 2),
            Pair(2f, 3)
        )
    )

    /**
     * For the sit animation this returns "rotation/0" only when rotation is requested, and null
     * otherwise.
     */
    override fun mapWalkAnimation(walkAnim: String, useRotation: Boolean): String? {
        return if (walkAnim == animations[0]) {
            if (useRotation) "rotation/0" else null
        } else {
            super.mapWalkAnimation(walkAnim, useRotation)
        }
    }

    override fun getTransitionDuration(cur: String, next: String): Float {
        // A sit-to-sit change blends over a fixed 0.1.
        if (cur == next && cur == animations[0]) return 0.1f
        return super.getTransitionDuration(cur, next)
    }

    private val animations = arrayOf(
        "bench/bench_sit",
        "bench/bench_idle_1",
        "bench/bench_idle_2",
        "bench/bench_idle_feed_chicken"
    )


    /**
     * Head tracking is turned off, and the bench is recorded as an object this scene uses.
     */
    init {
        getHeadTracking().setEnabled(false)
        getUsedObjects().add(village.benchController)
    }
}
