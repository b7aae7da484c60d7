/*
 * Drives grandpa's visit to the bench as a queue of commands. onStart walks or jumps him to the
 * seat, sits him and queues the opening clip for the variant. onMove keeps adding sleep, idle,
 * music or reading clips until rain or the time limit queues the finish clip, getting up and
 * leaving. The inner BaseCommand classes each play one clip on track 0 and wait for it, some also
 * starting sounds or sending events. EventSource callbacks go through handleGameEvent, which
 * answers the dog, points the camera at a tractor, reacts to rain and wakes a sleeping grandpa; on
 * the plain bench he also joins grandma in a shared sleep or nap once she sits.
 */
package village.grandpa

import animal.move.AnimationAction
import animal.move.BaseCommand
import animal.move.JumpMoveAction
import animal.move.GoToAction
import animal.move.PlaySpineAction
import animal.move.ResetAction
import animal.move.IdleAction
import audio.SoundHandle
import dog.DogBehaviour as DogActor
import events.EventSource
import geom.Vector2
import kotlin.random.Random
import names.NumberedNames
import picker.ArrayPicker
import rs.lib.mp.gl.actor.ScreenActor
import village.fishing.FishingActions
import ixritix.AnimationEvent
import ixritix.IxriTix
import village.life.Actor
import village.life.HumanKind

/**
 * variant picks the activity by the clips it queues: 0 plain bench (idle or sleep), 1 guitar, 2
 * balalaika, 3 book; any other value queues no variant-specific clips.
 */
class GrandpaBench(actor: IxriTix, private val variant: Int) : GrandpaBaseScene("grandpa_bench", actor), EventSource.EventListener {
    /**
     * Set only by the "rain" event and never cleared here, so once true every later onMove ends
     * the visit.
     */
    private var raining = false
    /**
     * Looping music started by the first guitar or balalaika loop clip; it is stopped by the
     * finish clip, by onDispose, and is fed to soundManager.update on every frame.
     */
    private var ambientSound: SoundHandle? = null
    /**
     * Starts true, so "book_fall" is sent only after a BookFearTrack has reset it and track 0 has
     * passed the threshold.
     */
    private var bookFallen = true
    /** Grandpa and grandma have slept or napped together on this visit. */
    private var metGrandma = false

    /**
     * Plays the fear reaction and sends "book_fall" once, partway through the clip.
     */
    inner class BookFearTrack : BaseCommand() {
        override val commandName = "bookFear"
        override fun start() {
            bookFallen = false
            this@GrandpaBench.animationController.playAnimation(0, "reading/reaction_fear", false)
        }

        override fun step(dt: Float) {
            val track = spine.trackEntries[0]
            // Fires once per start. For example, track time 4.0 is below 121/30 ≈ 4.033, so
            // nothing happens; at 4.04 the flag flips, which blocks later steps from sending the
            // event again.
            if (!bookFallen && track != null && track.trackTime >= 121f / 30f) {
                bookFallen = true
                this@GrandpaBench.eventSource.dispatch(EventSource.DogEvent("book_fall", this@GrandpaBench))
            }
            waitTrack(0, dt)
            advanceActor(dt)
            // Just in front of the seat: the bench spot plus the seat offset onStart walks to.
            val seat = ground().point(34).position().add(Vector2(village.benchController.getSeatOffset(screenActor), 65f))
            // Keeps worldZ one above the projected y of the spot in front of the seat, so he draws
            // in front of the bench on every step.
            screenActor.worldZ = ground().project(seat).toArray()[1] + 1f
        }
    }

    inner class BookLeafThroughTrack : BaseCommand() {
        override val commandName = "bookLeafThrough"
        override fun start() {
            // Picks from a one-entry array, so the sound is always leaf_through1, played after a
            // 1200L delay so it lines up later in the clip.
            val sound = ArrayPicker.pick(arrayOf("leaf_through1"))
            this@GrandpaBench.soundManager.playDelayed(1200L, "$sound.ogg")
            this@GrandpaBench.animationController.playAnimation(0, "reading/leaf_through", false)
        }

        override fun step(dt: Float) {
            waitTrack(0, dt)
        }
    }

    inner class BookSurpriseTrack : BaseCommand() {
        override val commandName = "bookSurprise"
        override fun start() {
            // Picks one of two voice lines and plays it at the same moment as the surprise clip.
            val sound = ArrayPicker.pick(arrayOf("nu_i_nu", "yo_mayo"))
            this@GrandpaBench.soundManager.play("ru/$sound.ogg")
            this@GrandpaBench.animationController.playAnimation(0, "reading/reaction_surprise", false)
        }

        override fun step(dt: Float) {
            waitTrack(0, dt)
        }
    }

    /**
     * Generic clip command; start also handles the music side effects keyed on the clip name, so
     * the start, loop and finish clips must pass through this class for music to begin and end.
     */
    open inner class ActionTrack(actionName: String) : BaseCommand() {
        private val actionName = actionName
        override val commandName = "action($actionName)"
        fun getActionName(): String {
            return actionName
        }

        override fun start() {
            // Only the two start clips send "music_play", with waitTillClose set.
            if (actionName == "balalayika/balalayka_start" || actionName == "guitar/guitar_start") {
                eventSource.dispatch(
                    EventSource.DogEvent("music_play", this@GrandpaBench, waitTillClose = true)
                )
            }

            // A loop clip starts the ambient sound only when none is held, so repeated loop clips
            // queued by onMove do not stack copies.
            if (ambientSound == null && (actionName == "guitar/guitar" || actionName == "guitar/guitar2")) {
                ambientSound = soundManager.play("village_guitar_loop.ogg", true)
            }

            else if (ambientSound == null && actionName == "balalayika/balalayka") {
                ambientSound = soundManager.play("balalaika.ogg", true)
            } else if (actionName == "guitar/guitar_finish" || actionName == "balalayika/balalayka_finish") {
                eventSource.off("music_play")
                ambientSound?.stop()
            }

            animationController.playAnimation(0, actionName, false)
        }

        override fun step(dt: Float) {
            waitTrack(0, dt)
            advanceActor(dt)
        }
    }

    /** A bench clip played for a pair behaviour. */
    inner class PlayAnimation(actionName: String) : ActionTrack(actionName)

    /** Grandpa wakes up on the bench. */
    inner class WakeAction : ActionTrack("bench/bench_sleep_finish")

    inner class GetUpTrack : BaseCommand() {
        override val commandName = "getup"
        override fun start() {
            // Plays the sit clip through an AnimationEvent with three flags instead of the plain
            // call SitTrack uses; the flag meanings sit in AnimationEvent.
            animationController.playAnimation(0, AnimationEvent(benchAnims[0], false, false, true))
        }

        override fun step(dt: Float) {
            waitTrack(0, dt)
            advanceActor(dt)
        }
    }

    inner class SitTrack : BaseCommand() {
        override val commandName = "sit"
        override fun start() {
            animationController.playAnimation(0, benchAnims[0], false)
        }

        override fun step(dt: Float) {
            waitTrack(0, dt)
            advanceActor(dt)
        }
    }

    /**
     * One pass of the sleep loop clip; the snore starts before the base PlaySpineAction start.
     */
    inner class SleepTrack : PlaySpineAction(benchAnims[6]) {
        override val commandName = "bench/bench_sleep"
        override fun start() {
            soundManager.play("snore.ogg")
            super.start()
        }
    }

    /**
     * Queues the sleep start, then count + 1 SleepTracks (0..count is inclusive), then the wake
     * clip.
     */
    private fun playSleepSequence() {
        addCommand(ActionTrack("bench/bench_sleep_start"))
        val count = rng.nextInt(8, 12)
        for (i in 0..count) {
            addCommand(SleepTrack())
        }

        addCommand(ActionTrack("bench/bench_sleep_finish"))
    }

    /**
     * True when the head of the queue is the sleep start clip or a SleepTrack. An empty queue or
     * any other command gives false, since the is checks also reject null.
     */
    private val isSleeping: Boolean
        get() = commandQueue.peek().let {
            if (it is ActionTrack && it.getActionName() == "bench/bench_sleep_start") {
                true
            } else it is SleepTrack
        }

    private val isFreeToInteract: Boolean
        get() = if (variant == 0 && !raining && camera.getTarget() == null) true else false

    private val animations = arrayOf<String>(
        "bench/bench_sit",
        idleAnims[0],
        idleAnims[1],
        idleAnims[2],
        "bench/bench_idle_apple",
        "bench/bench_idle_feed_chicken",
        "bench/bench_sleep_start",
        "bench/bench_sleep_finish",
        "bench/bench_sleep",
        "balalayika/balalayka",
        "balalayika/balalayka_start",
        "balalayika/balalayka_finish",
        "guitar/guitar_start",
        "guitar/guitar_finish",
        "guitar/guitar",
        "guitar/guitar2",
        "reading/book_start",
        "reading/book_finish",
        "reading/book_idle",
        "reading/reaction_fear",
        "reading/reaction_surprise",
        "reading/reaction_thought",
        "reading/leaf_through",
        sleepReactionAnims[0],
        sleepReactionAnims[1],
        sleepReactionAnims[2],
        sleepReactionAnims[3],
        "bench/pet_dog"
    )

    /**
     * Matches only ActionTracks whose clip is in benchAnims, so SleepTrack, the book tracks and
     * the finish and start clips survive the removal that rain does.
     */
    private fun isBenchAction(it: BaseCommand): Boolean {
        return it is ActionTrack && benchAnims.contains(it.getActionName())
    }

    /**
     * Repeating the sit clip blends in 0.1, and switching to the apple clip cuts with no blend;
     * every other pair uses the base time.
     */
    override fun getBlendTime(cur: String, next: String): Float {
        if (cur == next && cur == benchAnims[0]) {
            return 0.1f;
        } else if (next == benchAnims[4]) {
            return 0f;
        }

        return super.getBlendTime(cur, next)
    }

    /**
     * Clips in quietAnims are always refused; the rest are left to the base class.
     */
    override fun isAllowedAnim(baseAnim: String): Boolean {
        return if (quietAnims.contains(baseAnim)) false else super.isAllowedAnim(baseAnim)
    }

    /**
     * Stops the music before the base disposal, then removes both named listeners and this
     * listener.
     */
    override fun onDispose() {
        ambientSound?.stop()
        super.onDispose()
        eventSource.off("music_play")
        eventSource.off("grandpa_bench")
        eventSource.unregister(this)
    }

    /**
     * Seat target is bench point 34 plus the seat offset that benchController gives for this
     * screen actor, 65 below or above it depending on the ground's axis.
     */
    override fun onStart() {
        setDirection(1)
        val benchPos = Vector2(village.benchController.getSeatOffset(screenActor), 65f)
        if (canMoveNow(1)) {
            moveTo(34, benchPos)
        }
        else {
            // When he cannot walk now, he leaves the house, may stretch if still and the camera is
            // free, and jumps straight to the seat.
            exitHouse()
            if (grandpaData.isStill && !camera.isBusy()) {
                addCommand(StretchState())
            }

            val jump = JumpMoveAction(34, JumpMoveAction.Mode.MOVE_OFFSET_EXACT)
            jump.setTarget(benchPos)
            addCommand(jump)
        }

        addCommand(SitTrack())

        // Variant 0 has no start clip; onMove begins its idle or sleep choices right after
        // sitting.
        when (variant) {
            1 -> addCommand(ActionTrack("guitar/guitar_start"))
            2 -> addCommand(ActionTrack("balalayika/balalayka_start"))
            3 -> addCommand(ActionTrack("reading/book_start"))
        }

        // Every subscription here reaches onEvent, which casts the payload to DogEvent, so these
        // events must carry one.
        eventSource.subscribe("rain", this)
        eventSource.subscribe("appear", this)
        eventSource.subscribe("disappear", this)
        eventSource.subscribe("dog_bark", this)
        eventSource.subscribe("beware_road", this)
        eventSource.subscribe("interaction_request", this)

        spawnActor(Actor.Spawn("grandma", null, 100f))
        // Tells other listeners this scene is running, using value 0 and a true flag.
        eventSource.dispatch(EventSource.DogEvent("grandpa_bench", this, 0, true))
    }

    override fun onEvent(o: Any?) {
        // A payload that is not a DogEvent throws ClassCastException here.
        val event = o as EventSource.DogEvent
        handleGameEvent(event)
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
        ambientSound?.let { soundManager.update(it) }
    }

    override fun onMove() {
        // The balalaika variant gives up after 30 seconds; the others stay up to 180.
        val maxTime = if (variant == 2) 30f else 180f
        // Ending: finish clip for the variant, get up, go to point 2, reset, stand and idle, in
        // that order.
        if (raining || elapsed() > maxTime) {
            when (variant) {
                0 -> addCommand(ActionTrack("bench/bench_sleep_finish"))
                1 -> addCommand(ActionTrack("guitar/guitar_finish"))
                2 -> addCommand(ActionTrack("balalayika/balalayka_finish"))
                3 -> addCommand(ActionTrack("reading/book_finish"))
            }

            addCommand(GetUpTrack())
            addCommand(GoToAction(2))
            addCommand(ResetAction())
            addCommand(Stand())
            addCommand(IdleAction())
        }
        else {
            // Grandma sitting on the bench already: they sleep or nap together.
            if (variant == 0 && !metGrandma && (village.grandma.script as? app.grandma.BenchActor)?.isSitting() == true) return meetGrandma()
            when (variant) {
                0 -> {
                    // 20% sleep; otherwise 80% of the rest picks a numbered idle clip and 20% the
                    // apple clip, so 64% idle and 16% apple overall.
                    if (Random.nextFloat() < 0.2f) {
                        playSleepSequence()
                    }
                    else {
                        val anim = if (Random.nextFloat() < 0.8f) ArrayPicker.pick(idleAnims) else "bench/bench_idle_apple"
                        addCommand(ActionTrack(anim))
                    }
                }
                1 -> {
                    // One tune is chosen per round and then repeated count + 1 times.
                    val anim = if (Random.nextFloat() < 0.5f) "guitar/guitar" else "guitar/guitar2"
                    val count = rng.nextInt(2, 5)
                    for (i in 0..count) {
                        addCommand(ActionTrack(anim))
                    }
                }
                2 -> {
                    val count = rng.nextInt(2, 5)
                    for (i in 0..count) {
                        addCommand(ActionTrack("balalayika/balalayka"))
                    }
                }
                3 -> {
                    // Each of the count + 1 rounds queues an idle page, a leaf through, then an
                    // extra reaction chosen by nextInt(16): 0 fear, 1 or 2 surprise, 3 or 4 a
                    // second leaf through, other values nothing.
                    val count = rng.nextInt(7, 10)
                    for (i in 0..count) {
                        addCommand(ActionTrack(benchAnims[10]))
                        addCommand(BookLeafThroughTrack())
                        when (rng.nextInt(16)) {
                            0 -> addCommand(BookFearTrack())
                            1, 2 -> addCommand(BookSurpriseTrack())
                            3, 4 -> addCommand(ActionTrack("reading/leaf_through"))
                            else -> Unit
                        }
                    }
                }
            }
        }
    }

    override fun onSpawn(data: Actor.Spawn) {
        // A spawn without an actor throws.
        val actor = data.actor ?: throw IllegalStateException("Required value was null.")
        if (actor.getName() == "grandma") {
            // Wakes grandpa if he is asleep, then queues meetGrandma to run after the commands
            // already queued.
            reactToActor(actor)
            addCommand(xh.BaseScene.Call { meetGrandma() })
        }
    }

    /** Grandma on her way to the bench or sitting on it: once she sits they sleep or nap together. */
    private fun meetGrandma() {
        // Checks, in order: grandma's script must be a BenchActor, the bench must be plain, her
        // script running and no meeting yet.
        val bench = village.grandma.script as? app.grandma.BenchActor ?: return
        // Only the plain bench (variant 0) takes part in what happens around it.
        if (variant != 0 || !bench.isRunning || metGrandma) return
        // She is not seated yet: wait one pause and try again, so this polls through the queue
        // until she sits or a check fails.
        if (!bench.isSitting()) {
            addCommand(xh.BaseScene.PauseAction(1))
            addCommand(xh.BaseScene.Call { meetGrandma() })
            return
        }
        val mode = app.village.scene.PairBehavior.StartMode.BOTH
        metGrandma = true
        // Picks sleep or nap with even odds from rng, both started in BOTH mode with this scene
        // and grandma's script.
        if (rng.nextBoolean()) app.village.scene.BenchSleepBehavior(this, bench, mode).start()
        else app.village.scene.BenchNapBehavior(this, bench, mode).start()
    }

    fun handleGameEvent(event: EventSource.DogEvent) {
        when(event.name) {
            "interaction_request" -> {
                val actor = event.source as? Actor ?: throw IllegalStateException("Required value was null.")
                if (actor.screenActor == village.dog) { // if a dog wants to interact...
                    // The dog gets 1 only when it is known and grandpa is sleeping by the queue
                    // head check; otherwise 0.
                    val value = if (village.dog.isKnown() && isSleeping) 1 else 0
                    eventSource.dispatch(EventSource.DogEvent("interaction_response", this, value))
                }
                else if (actor.screenActor == village.dog && actor is DogActor && actor.getOwnerKind() == HumanKind.GRANDPA) {
                    eventSource.dispatch(EventSource.DogEvent("interaction_response", this, if (isFreeToInteract) 1 else 0))
                }
            }

            "disappear" -> {
                val actor = event.source as? Actor ?: throw IllegalStateException("Required value was null.")
                // Only when the tractor leaving is the camera's current target does the camera go
                // back to random mode.
                if (actor.screenActor.getName() == "tractor" && camera.getTarget() == actor.screenActor) {
                    camera.setMode(FishingActions.Mode.RANDOM)
                }
            }

            "appear" -> {
                val actor = event.source as? Actor ?: throw IllegalStateException("Required value was null.")
                if (actor.screenActor.getName() == "tractor") {
                    camera.setMode(FishingActions.Mode.TARGET, actor.screenActor)
                }
            }

            "rain" -> {
                raining = true
                // Drops the queued bench clips and queues a run; the next onMove sees raining and
                // queues the ending.
                commandQueue.remove { isBenchAction(it) }
                addCommand(AnimationAction("run"))
            }

            "dog_bark", "beware_road" -> reactToActor((event.source as? Actor)?.screenActor ?: throw IllegalStateException("Required value was null."))
        }
    }

    private fun reactToActor(actor: ScreenActor) {
        // Acts only if track 0 is playing the sleep start or sleep loop. The camera turns to the
        // actor with 8000 as its last argument, the queue is wiped, and the wake clip plus three
        // copies of the first idle clip are queued.
        if (listOf("bench/bench_sleep_start", "bench/bench_sleep").contains(spine.trackNames[0])) {
            camera.moveTo(FishingActions.Mode.TARGET, actor, 8000)
            commandQueue.clear()
            addCommand(ActionTrack("bench/bench_sleep_finish"))
            addCommand(ActionTrack(idleAnims[0]))
            addCommand(ActionTrack(idleAnims[0]))
            addCommand(ActionTrack(idleAnims[0]))
        }
    }

    override fun adjustWalkAnim(walkAnim: String, forward: Boolean): String? {
        // Leaving the sit clip forward uses "rotation/0", backward gives null; other clips go to
        // the base class.
        return if (walkAnim == "bench/bench_sit") {
            if (forward) "rotation/0" else null
        } else super.adjustWalkAnim(walkAnim, forward)
    }

    companion object {
        private val idleAnims = NumberedNames.build("bench/idle_", 3, 1)
        /**
         * Clips treated as bench activity by isBenchAction; index 0 is the sit clip, 4 the apple,
         * 6 the sleep loop and 10 the book idle, and those indices are used elsewhere.
         */
        private val benchAnims = arrayOf<String>(
            "bench/bench_sit",
            idleAnims[0],
            idleAnims[1],
            idleAnims[2],
            "bench/bench_idle_apple",
            "bench/bench_idle_feed_chicken",
            "bench/bench_sleep",
            "balalayika/balalayka",
            "guitar/guitar",
            "guitar/guitar2",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise"
        )

        /**
         * Clips isAllowedAnim always refuses.
         */
        private val quietAnims = arrayOf<String>(
            "bench/bench_sleep_start",
            "bench/bench_sleep_finish",
            "bench/bench_sleep",
            "reading/book_idle",
            "reading/reaction_fear",
            "reading/reaction_surprise",
            "reading/reaction_thought",
            "bench/bench_sleep_reaction",
            "bench/bench_sleep_reaction2",
            "bench/bench_sleep_reaction3",
            "bench/bench_sleep_reaction4",
        )

        private val sleepReactionAnims = arrayOf<String>(
            "bench/bench_sleep_reaction",
            "bench/bench_sleep_reaction2",
            "bench/bench_sleep_reaction3",
            "bench/bench_sleep_reaction4"
        )

        /**
         * Returns the same array object as getSleepReactionAnims, not a copy, so a change through
         * one shows through the other.
         */
        val sleepAnimations: Array<String>
            get() = sleepReactionAnims

        public fun getSleepReactionAnims(): Array<String> {
            return sleepReactionAnims
        }
    }

    init {
        // The scene starts with its state machine stopped and the skeleton at 0.65 speed, and it
        // claims the dog as an object in use.
        stateMachine.setRunning(false)
        skeleton().setSpeedScale(0.65f)
        getUsedObjects().add(village.dog)
    }
}
