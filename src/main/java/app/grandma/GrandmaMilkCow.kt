/*
 * Runs grandma's cow-milking routine as a queue of commands. Either she is placed at the milking
 * spot, or she waits for the cow, comes out of the house and walks there; she then turns to face
 * the cow's way and plays the start, milk and end animations. doStart queues the opening steps,
 * and doNext adds more milk passes until rain arrives or milkLevel passes 10, then queues the end
 * and walk-away. The script and its inner commands share the milking flag, milkLevel and the
 * bucket prop. doInit must run before the bucket is used, because bucketActor is set there.
 */
package app.grandma

import character.FishingActions
import actors.WalkAway
import animal.move.BaseCommand
import animal.move.EndCommand
import animal.move.MoveCommand
import animal.move.StandCommand
import animal.move.StopMoveCommand
import cow.GrazeTask
import events.EventSource
import geom.Vector2
import rs.lib.mp.spine.SpineObject
import ixritix.IxriTix
import util.Angles
import kotlin.math.exp

class GrandmaMilkCow(actor: IxriTix) : GrandmaScript("grandma_milk_cow", actor), EventSource.EventListener{
    /**
     * True from the moment the cow is loaded until cow_finish_milk is posted. The end animation
     * and doFinish both check it, so the event is posted at most once.
     */
    private var milking: Boolean = false
    /**
     * Set by the rain event but read only in doNext, so the milk pass already running finishes
     * before the end is queued.
     */
    private var rainStarted = false
    /**
     * Sum of dt over the milk passes. For example, three passes adding 4 each give 12, which is
     * over 10, so the next doNext queues the end.
     */
    private var milkLevel = 0f
    private var bucketTilted = false
    private var bucketLifted = false
    private lateinit var bucketActor: IxriTix
    /**
     * Only "instant_milk" is checked. With flag 1 it moves the target to spot 18, and in every
     * case it skips the start animation.
     */
    var milkMode: String? = null

    fun setVariant(variant: String) {
        milkMode = variant
    }
    /**
     * Indices 0–1 are the start names, 2–3 the milk names and 4–5 the end names, for levels 1 and
     * 2.
     */
    private val animNames = arrayOf(
        milkAnimName(1, "start"),
        milkAnimName(2, "start"),
        milkAnimName(1, "milk"),
        milkAnimName(2, "milk"),
        milkAnimName(1, "end"),
        milkAnimName(2, "end"),
    )

    /**
     * Only level 2 picks a "2" variant, so variantLevel (0 or 1) always picks the plain animation
     * names.
     */
    private val variantLevel = random().nextInt(2)
    init{
        controller().setManual(true)
    }

    override fun getTurnAnimation(walkAnim: String, rotate: Boolean): String? {
        // The end animations turn with "rotation/0" when rotating and with no turn animation
        // otherwise. All other walk animations use the parent's choice.
        if (walkAnim == animNames[4] || walkAnim == animNames[5]) {
            return if (rotate) "rotation/0" else null
        }
        return super.getTurnAnimation(walkAnim, rotate)
    }

    // The start animations are played without mixing from the previous one.
    override fun getAnimationMix(cur: String, next: String): Float {
        if (listOf(animNames[0], animNames[1]).contains(next)) {
            return 0f
        }
        return super.getAnimationMix(cur, next)
    }

    /**
     * Clears the bucket, disposes the prop, and posts the finish event if the end animation did
     * not. It also removes the sticky grandma_milking event and stops listening for rain.
     */
    override fun doFinish() {
        setBucketTilted(tilted = false)
        bucketActor.dispose()
        if (this.milking) {
            this.milking = false
            events().post(EventSource.DogEvent("cow_finish_milk", this))
        }
        events().removeEvent("grandma_milking")
        events().unsubscribe(this)
    }

    override fun doStart() {
        milkTarget = 25
        // The offset's y defaults to -1, and getBucketOffset recomputes x from milkTarget on every
        // call.
        getBucketOffset().values()[1] = -1f
        // With flag 1 grandma is placed at the spot at once. Otherwise she is hidden, waits for
        // the cow, then comes out of the house and walks there.
        if (hasFlag(1)) {
            setDirection(2)
            if (this.milkMode == "instant_milk") {
                milkTarget = 18
                getBucketOffset().values()[1] = 0f
            }

            // For example, instant_milk places her at spot 18 with offset (-100, 0); otherwise she
            // goes to spot 25 with offset (-150, -1).
            placeAt(milkTarget, getBucketOffset().values()[0], getBucketOffset().values()[1])
        } else {
            displayActor.setVisible(false)
            enqueue(WaitCowAction())
            addCallback { placeAtSpot(1) }
            enqueue(HomeOut())
            setApproachDirection(2)
            val moveTo = MoveCommand(milkTarget, Vector2(getBucketOffset().values()[0], getBucketOffset().values()[1]), true)
            moveTo.setFaceTarget(true)
            enqueue(moveTo)
            enqueue(StopMoveCommand())
        }

        // setBucketTilted and setBucketLifted run now, while doStart is still going; the enqueued
        // actions run later. In normal mode the tilted bucket shows until MilkAction's start turns
        // it off and lifts it on the "on" event.
        if (this.milkMode == "instant_milk") {
            enqueue(WaitCowAction())
            enqueue(TurnToCowAction())
            enqueue(MilkAction(animName = "milk", level = 2))
            setBucketTilted(tilted = false)
            setBucketLifted(value = true)
        } else {
            enqueue(TurnToCowAction())
            enqueue(MilkAction(animName = "start", level = variantLevel))
            setBucketTilted(tilted = true)
        }

        // onEvent casts each delivered object to DogEvent, so any other type throws
        // ClassCastException.
        events().subscribe("rain", this)

    }

    override fun onEvent(o: Any?) {
        handleGameEvent(o as EventSource.DogEvent)
    }

    override fun doNext() {
        // Ends with the end animation, a move to spot 2, standing, walking away and EndCommand, in
        // that order.
        if (this.rainStarted || this.milkLevel > 10.0f) {
            enqueue(MilkAction(animName = "end", level = variantLevel))
            val dismount = MoveCommand(2)
            enqueue(dismount)
            enqueue(StandCommand())
            enqueue(WalkAway.Command())
            enqueue(EndCommand())
        } else if (this.milkMode == "instant_milk") {
            enqueue(MilkAction(animName = "milk", level = 2))
        } else {
            enqueue(MilkAction(animName = "milk", level = variantLevel))
        }
    }

    /**
     * For example, (2, "milk") gives "milk/milk2"; every other level, including 0 and 1, gives the
     * plain name, such as "milk/end".
     */
    fun milkAnimName(level: Int, name: String): String {
        val str = "milk/$name"
        return if (level == 2) "${str}2" else str
    }

    override fun doInit() {
        super.doInit()
        // The bucket prop starts on "empty" with a 0.25 mix. MilkAction later switches it to
        // "filling" and then "full".
        bucketActor = addPropActor("bucket", "empty", 1.0f) {
            it.spineObject.setDefaultMix(0.25f)
            it.spineObject.setAnimation(0, "empty", false)
        }

        // The cow mode and the milking flag are only set once the cow has loaded. cow_init_milk
        // carries this script's actor id.
        cowState().doWhenLoaded {
            cowState().setMode(2)
            this.milking = true

            events().post(EventSource.DogEvent("cow_init_milk", this, actorId()))
        }
    }

    fun handleGameEvent(event: EventSource.DogEvent) {
        if (event.name == "rain") {
            this.rainStarted = true
        }
    }


    private fun getBucketSpine(): SpineObject {
        val spineObject = bucketActor.spineObject
        return spineObject
    }


    private fun cowState() = village().cow()

    private fun cowScript() = village().cow().script as? GrazeTask

    fun getBucketOffset(): Vector2 {
        // Writes into the shared bucketOffset as a side effect: x is -100 for target 18 and -150
        // otherwise.
        bucketOffset.values()[0] = if (this.milkTarget == 18) -100f else -150f
        return bucketOffset
    }

    private fun setBucketLifted(value: Boolean) {
        // check throws IllegalStateException when the character is not FishingActions.
        check(character() is FishingActions)
        this.bucketLifted = value
        // Lifting removes the bucket item, re-attaches it and animates it with offset (0, 30).
        // Lowering only removes it.
        if (bucketLifted) {
            (character() as FishingActions).removeItem("bucket")
            (character() as FishingActions).attachItem("bucket", "bucket")
            (character() as FishingActions).animateItem(0, 3, "bucket", null, 0f, 1f, Vector2(0f, 30f))
        } else {
            (character() as FishingActions).removeItem("bucket")
        }


    }

    private fun setBucketTilted(tilted: Boolean) {
        check(character() is FishingActions)
        this.bucketTilted = tilted
        // A tilted bucket is animated with offset (0, -30) and is not attached.
        if (bucketTilted) {
            (character() as FishingActions).removeItem("bucket")
            (character() as FishingActions).animateItem(0, 1, "bucket", null, 0f, 1f, Vector2(0f, -30f))
        } else {
            (character() as FishingActions).removeItem("bucket")
        }
    }

    /**
     * 25 by default and 18 only for instant_milk with flag 1. It also chooses the bucket's x
     * offset.
     */
    var milkTarget = 25
        private set

    private var bucketOffset = Vector2(0f)

    /**
     * Plays one milk animation on track 0. update2 adds up milk time, hands bucket changes to
     * waitTrack, and during start eases grandma toward the cow.
     */
    inner class MilkAction(private val animName: String, private val level: Int) : BaseCommand() {
        private val actionName = "action"

        override fun getName2(): String {
            return actionName
        }

        override fun update2(dt: Float) {
            if (animName == "milk") {
                milkLevel += dt
            }

            waitTrack(0, dt) {
                if (animName == "end") {
                    // After the end animation she turns to the opposite direction, and the bucket
                    // is tilted and set to "full".
                    setDirection(Angles.opposite(direction()))
                    setBucketTilted(tilted = true)
                    getBucketSpine().setAnimation(0, "full", false)
                } else if (animName == "start") {
                    val track = getBucketSpine().setAnimation(0, "filling", false)
                    // The time scale is the duration divided by 10, so the filling plays over 10
                    // time units. For example, a 5-unit animation gets scale 0.5.
                    track.setTimeScale(track.trackDuration / 10f)
                }
            }

            if (animName == "start") {
                // Eases x toward a point 80 units off the cow: -80 when the cow faces 2, +80
                // otherwise. The gap shrinks by exp(-dt) each update; for example, a gap of 100
                // with dt 0.5 becomes about 60.7. Two steps of 0.25 give the same result.
                val offset = (if (cowState().direction == 2) -80 else 80).toFloat()
                val target = cowState().worldX + offset
                displayActor.worldX = target + (displayActor.worldX - target) * exp(-dt)
            }
        }

        override fun start() {
            val track = animations().play(0, milkAnimName(level, animName), false)
            when (animName) {
                "start" -> {
                    // Stores the time the milking starts under cow_milking_timestamp.
                    landscape().storage.setGmtTimestamp("cow_milking_timestamp")
                    setBucketTilted(tilted = false)
                    track?.setListener { _, _, _, event ->
                        if (event == "on") {
                            setBucketLifted(value = true)
                        }
                    }
                }

                "milk" ->
                    track?.setListener { _, type, _, event ->
                        if (type == 5 && event == "milk") {
                            // nextInt(3) + 1 picks one of milking_1 to milking_3 for each "milk"
                            // event of type 5.
                            val milkIndex = this@GrandmaMilkCow.random().nextInt(3) + 1
                            val sound = this@GrandmaMilkCow.soundManager().createSound("milking_$milkIndex.ogg")
                            this@GrandmaMilkCow.soundManager().play(sound)
                        }
                    }

                "end" ->
                    track?.setListener { _, _, _, event ->
                        if (event == "off") {
                            setBucketLifted(value = false)
                        }
                        // The first callback of the end track posts cow_finish_milk and clears
                        // milking, so doFinish won't post it again.
                        if (this@GrandmaMilkCow.milking) {
                            milking = false
                            events().post(EventSource.DogEvent("cow_finish_milk", this@GrandmaMilkCow))
                        }
                    }
            }
        }
    }

    inner class WaitCowAction : BaseCommand() {
        private val waitName = "waitCow"

        override fun getName2(): String {
            return waitName
        }

        override fun update2(dt: Float) {
            val cowScript = this@GrandmaMilkCow.cowScript()
            val cowState = this@GrandmaMilkCow.cowState()
            // Completes only when the cow's spine has loaded and its script is a GrazeTask
            // reporting ready. Otherwise it checks again on every update.
            if (cowState.spineObject.isLoaded && cowScript != null && cowScript.isReady()) {
                complete()
            }
        }

        override fun start() {
        }
    }

    inner class TurnToCowAction : BaseCommand() {
        private val turnName = "turnToCow"

        override fun getName2(): String {
            return turnName
        }

        override fun complete() {
            // Sticky while milking; doFinish removes it.
            events().post(EventSource.DogEvent("grandma_milking", this@GrandmaMilkCow, sticky = true))
            super.complete()
        }

        override fun start() {
            // When the directions differ she turns, and completion is posted through
            // threadController instead of running inside the turn callback.
            if ( cowState().direction != direction()) {
                setDirection(Angles.opposite(direction()))
                turn(true, "walk/0") {
                    landscape().threadController.post {
                        complete()
                    }
                }
            } else {
                complete()
            }
        }
    }

    companion object
}
