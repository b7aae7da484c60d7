package xh

import ai.AnimationActor
import animal.move.BaseCommand
import app.grandma.Grandma
import app.village.scene.PairBehavior
import audio.SoundHandle
import audio.SoundManager
import character.HeadController
import geom.Vector2
import ixritix.IxriTix
import math.Transform
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import script.ActionEvent
import village.grandpa.GrandpaActor
import village.life.Actor
import village.life.Motion
import village.life.VillageLandscape
import village.life.VillageLifePart
import village.fishing.FishingActions
import walking.WalkState
import kotlin.random.Random
import kotlin.reflect.KClass

/**
 * The base of the grandpa scenes: an actor script (command queue, body, motion) with the scene's
 * life around it. start() first lets the scene make its props (doInit, setupActor, onCreate,
 * onLoad, createBucket, doAttach) and listeners (onActivate, addListener,
 * listenForInteraction), then runs the start hooks (doStart, onStart, onEnter, onRefresh,
 * buildScript). Each
 * time the queue drains the idle hooks (addIdleTasks, chooseAction, decide, nextCommand,
 * updateState, onMove, onIdle, onUpdate) may queue more; with nothing queued the scene finishes
 * (a repeating scene enters again instead). Every frame doTick, onUpdate(ms) and update(ms) run.
 * On the end doFinish, onFinish, onExit, onDeactivate, onDispose, dispose and doDispose run.
 *
 * The start mode (set by the actor through setDelay) says how the scene begins: 0 leaves the
 * house and walks there, 1 starts in place, 2 is a scene's own variant.
 */
abstract class BaseScene(id: String, actor: IxriTix) : Actor(id, actor) {

    // ---- Nested commands the scenes queue unqualified ----

    /** Goes back into the house: the home-in animation on track 0, then grandpa is hidden. */
    class ExitCommand : BaseCommand() {
        override fun getName2() = "exit"

        override fun start() {
            (actor as BaseScene).playHomeIn(false)
        }

        override fun update2(dt: Float) {
            waitTrack(0, dt) { actor.actor.setVisible(false) }
        }
    }

    /** Stands still for [seconds]. */
    open class PauseAction(private val seconds: Int = 1) : BaseCommand() {
        private var elapsed = 0f

        override fun getName2() = "pause($seconds)"

        override fun start() {
            actor.motion.stop()
        }

        override fun update2(dt: Float) {
            elapsed += dt
            if (elapsed >= seconds) complete()
        }
    }

    /** Stands still for a second. */
    class Pause : PauseAction(1)

    /** Stops walking and stands. */
    class Stand : BaseCommand() {
        override fun getName2() = "stand"

        override fun start() {
            actor.motion.stop()
            complete()
        }
    }

    /** Turns to face [direction] (1 left, 2 right). */
    open class FaceAction(private val direction: Int) : BaseCommand() {
        override fun getName2() = "face($direction)"

        override fun start() {
            actor.setFacing(direction)
            actor.setDirection(direction)
            complete()
        }
    }

    class Turn(direction: Int) : FaceAction(direction)

    /** Comes out of the house: the home-out animation on track 0 and the door's, synced. */
    class EnterAction : BaseCommand() {
        override fun getName2() = "enter"

        override fun start() {
            (actor as BaseScene).playHomeOut(false)
        }

        override fun update2(dt: Float) {
            waitTrack(0, dt)
        }
    }

    /** Goes back into the house. */
    class ExitAction : BaseCommand() {
        override fun getName2() = "exitAction"

        override fun start() {
            (actor as BaseScene).playHomeIn(false)
        }

        override fun update2(dt: Float) {
            waitTrack(0, dt) { actor.actor.setVisible(false) }
        }
    }

    /** Runs a function as a step of the queue. */
    class Call(private val block: () -> Unit) : BaseCommand() {
        override fun getName2() = "call"

        override fun start() {
            block()
            complete()
        }
    }

    // ---- Start mode, stage, rules ----

    private var startMode = 0

    /** The start mode, as the actor sets it on every scene. */
    fun setDelay(mode: Int) {
        startMode = mode
    }

    fun setStartMode(mode: Int) = setDelay(mode)
    fun setStepDone(mode: Int) = setDelay(mode)
    fun getStartMode(): Int = startMode
    fun hasStartMode(mode: Int): Boolean = startMode == mode
    fun isStage(mode: Int): Boolean = startMode == mode
    fun canPlace(mode: Int): Boolean = startMode == mode
    fun isActivityRunning(mode: Int): Boolean = startMode == mode
    fun isPlaying(mode: Int): Boolean = startMode == mode
    fun checkStage(mode: Int): Boolean = startMode == mode
    fun isStepDone(mode: Int): Boolean = startMode == mode
    fun isStartPoint(mode: Int): Boolean = startMode == mode
    fun canMoveNow(mode: Int): Boolean = startMode == mode
    /** The start mode read as bits: 3 is both 1 (in place) and 2. */
    fun isAtSpot(mode: Int): Boolean = startMode and mode != 0

    /** The key of the scene's location rule. */
    val ruleKey: String
        get() = id

    /** True once the scene was cancelled or interrupted. */
    val interrupted: Boolean
        get() = isCancelled

    val isActive: Boolean
        get() = isRunning

    private var priority = 0
    fun setPriority(value: Int) {
        priority = value
    }
    fun getPriority(): Int = priority

    private var repeating = false

    /** A repeating scene enters again whenever it runs out of commands. */
    fun setRepeating(value: Boolean) {
        repeating = value
    }

    private var subState = 0
    fun setSubState(value: Int) {
        subState = value
    }

    /** Starts the entry sequence of the given variant: leaves the house unless placed. */
    fun beginSequence(variant: Int) {
        subState = variant
        if (startMode != 1) exitHouse()
    }

    fun beginSequence() = beginSequence(0)

    // ---- Life cycle ----

    private var elapsedMs = 0L

    override fun start() {
        if (isStarted) return
        doInit()
        setupActor()
        onCreate()
        onLoad()
        createBucket()
        doAttach()
        onActivate()
        addListener()
        listenForInteraction()
        super.start()
        if (isFinished) return
        // After onEnter, so a scene first looks for what is already there and then loads the rest.
        onRefresh()
        buildScript()
    }

    override fun onActionStarted(command: BaseCommand) {
        super.onActionStarted(command)
        // A reset prepares grandpa for whatever comes next: the scene is done once it has run.
        if (command is animal.move.ResetAction) finish()
        onStart(command)
        clearAttachments(command)
    }

    override fun doTick(dt: Long) {
        elapsedMs += dt
        sounds.update()
        lookAt.update(dt)
        updateSpawns()
        applyTrackSpeeds()
        onUpdate(dt)
        update(dt)
        super.doTick(dt)
    }

    /** The queue drained: the scene's idle hooks decide what comes next. */
    override fun updateMovement() {
        super.updateMovement()
        addIdleTasks()
        chooseAction()
        decide()
        nextCommand()
        updateState()
        onMove()
        if (repeating && commandQueue.isIdle && !isFinished) onEnter()
    }

    override fun doFinish() {
        super.doFinish()
        onFinish()
        onDeactivate()
        doDispose()
        usedObjects.clear()
        // The prop actors the scene made go with it, except one the village took over (the snowman).
        for (prop in loaded.values) if (prop.spineObject !== village.snowman) prop.dispose()
        loaded.clear()
    }

    private var exitQueued = false

    /** The scene is out of work and about to end: it may queue its way out first (asked once). */
    open fun onFinishRequested() {}

    override fun finish() {
        if (!exitQueued && !isFinished) {
            exitQueued = true
            onFinishRequested()
        }
        super.finish()
    }

    /** Ends the scene now, dropping what is queued. */
    fun finishNow() {
        commandQueue.clear()
        commandQueue.current?.interrupt()
        finish()
    }

    /** Drops every queued command and stops moving. */
    fun resetActions() {
        commandQueue.clear()
        commandQueue.current?.interrupt()
        motion.stop()
    }

    // ---- Hooks (all open) ----

    open fun doInit() {}
    open fun doAttach() {}
    open fun setupActor() {}
    open fun onCreate() {}
    open fun onLoad() {}
    open fun createBucket() {}
    open fun onRefresh() {}
    open fun onActivate() {}
    open fun onDeactivate() {}
    open fun addListener() {}
    open fun listenForInteraction() {}
    open fun buildScript() {}
    open fun onStart(v: BaseCommand) {}
    open fun addIdleTasks() {}
    open fun chooseAction() {}
    open fun decide() {}
    open fun nextCommand() {}
    open fun updateState() {}
    open fun onMove() {}
    open fun onUpdate(dt: Long) {}
    open fun update(dt: Long) {}
    open fun onFinish() {}
    open fun doDispose() {}
    open fun clearAttachments(c: BaseCommand) {}

    /** False protects a base animation from being cut. */
    open fun canInterrupt(baseAnim: String): Boolean = canPlayAnimation(baseAnim)
    open fun canPlayAnimation(baseAnim: String): Boolean = isIdleBlocked(baseAnim)
    open fun isIdleBlocked(baseAnim: String): Boolean = isAllowedAnim(baseAnim)
    open fun isAllowedAnim(baseAnim: String): Boolean = isBaseAnimAllowed(baseAnim)
    open fun isBaseAnimAllowed(baseAnim: String): Boolean = isWalkAllowed(baseAnim)
    open fun isWalkAllowed(baseAnim: String): Boolean = true

    open fun getBaseAnimations(): Set<String> = getTags()

    /** Seconds of mix between two animations. */
    override fun getTransitionTime(cur: String, next: String): Float = getTransitionDuration(cur, next)
    open fun getTransitionDuration(cur: String, next: String): Float = getBlendTime(cur, next)
    open fun getBlendTime(cur: String, next: String): Float = getTransitionDelay(cur, next)
    open fun getTransitionDelay(cur: String, next: String): Float = getMixDuration(cur, next)
    open fun getMixDuration(cur: String, next: String): Float = 0.2f

    /** Animations played between cur and next; null for none. */
    open fun getTransitionAnimations(cur: String, next: String): Array<String>? = getRotationAnims(cur, next)
    open fun getRotationAnims(cur: String, next: String): Array<String>? = getTransitionPath(cur, next)

    /** The turn animation used while walkAnim plays; null for none. */
    open fun mapWalkAnimation(walkAnim: String, useRotation: Boolean): String? = getRotationAnimation(walkAnim, useRotation)
    open fun getRotationAnimation(walkAnim: String, z: Boolean): String? = pickWalkAnim(walkAnim, z)
    open fun pickWalkAnim(walkAnim: String, isTurning: Boolean): String? = adjustWalkAnim(walkAnim, isTurning)
    open fun adjustWalkAnim(walkAnim: String, forward: Boolean): String? = getAfterAnimation(walkAnim, forward)
    open fun getAfterAnimation(walkAnim: String, flag: Boolean): String? = getWalkAnimation(walkAnim, flag)
    open fun getWalkAnimation(walkAnim: String, flipped: Boolean): String? = null

    /** The scene's playback speed. */
    open fun timeScale(): Float = getSpeedScale()
    open fun getSpeedScale(): Float = getPlaybackScale()
    open fun getPlaybackScale(): Float = 1f

    /** The speed of the animation on a track; the scene's speed unless a scene says otherwise. */
    open fun getAnimationTimeScale(index: Int, name: String): Float = timeScale()

    open fun getHeadSpeed(headAnim: String): Float = 1f

    open fun computeCorrection(): Float = 0f

    open val actorIndex: Int
        get() = 0

    open val stepScale: Float
        get() = 1f

    /** (grandpa animation, door animation) for going into the house. */
    open fun getHomeInAnimations(index: Int): Pair<String, String> = Pair("home_in", "open_home_in")

    /** (grandpa animation, door animation) for coming out of the house. */
    open fun getHomeOutAnimations(flag: Boolean): Pair<String, String> = Pair("home_out", "open_home_out")

    /** Plays the way into the house on track 0 and the door's at the same speed. */
    open fun playHomeIn(flag: Boolean) {
        val pair = getHomeInAnimations(0)
        val track0 = animationController().setAnimation(0, pair.first, false, flag)
        val door = village().house().playTrack(pair.second, timeScale())
        if (track0 != null && door != null) syncedTracks().add(Pair(track0, door))
        village().house().queueAnimation("idle", 1f, true)
    }

    /** Puts grandpa at the door and plays the way out on track 0 and the door's, synced. */
    open fun playHomeOut(flag: Boolean) {
        placeAtSpot(DOOR_SPOT)
        val pair = getHomeOutAnimations(flag)
        val track0 = animationController().setAnimation(0, pair.first, false, false)
        val door = village().house().playTrack(pair.second, timeScale())
        if (track0 != null && door != null) syncedTracks().add(Pair(track0, door))
        village().house().queueAnimation("idle", 1f, true)
    }

    // ---- Track speeds and syncing ----

    private val seenEntries = arrayOfNulls<SpineTrackEntry>(5)
    private val synced = ArrayList<Pair<SpineTrackEntry, SpineTrackEntry>>()

    /** Track pairs kept at the same time: the second follows the first. */
    fun syncedTracks(): MutableList<Pair<SpineTrackEntry, SpineTrackEntry>> = synced

    /** Every new animation on the body gets the scene's speed for it; synced tracks follow. */
    private fun applyTrackSpeeds() {
        val entries = actor.trackEntries
        for (i in entries.indices) {
            val entry = entries[i]
            if (entry != null && entry !== seenEntries[i]) {
                val name = entry.animationName
                if (name != null) entry.timeScale = entry.timeScale * getAnimationTimeScale(i, name)
            }
            seenEntries[i] = entry
        }
        synced.removeAll { it.first.isEnded || it.second.isEnded }
        for ((a, b) in synced) {
            b.timeScale = a.timeScale
            b.trackTime = a.trackTime
        }
    }

    // ---- The body, under the names the scenes use ----

    fun actor(): IxriTix = actor
    fun ixriTix(): IxriTix = actor
    val actorView: IxriTix
        get() = actor
    val mainActor: IxriTix
        get() = actor
    val character: IxriTix
        get() = actor
    val figure: IxriTix
        get() = actor
    val player: IxriTix
        get() = actor
    val animationActor: IxriTix
        get() = actor
    /** The body's motion, whose transform is its velocity. */
    val screenBody: Motion
        get() = motion
    val rootSprite: SpineObject
        get() = actor.spineObject

    /** The skeletal side of the body (facing, speed, tracks, attachments). */
    fun skeleton(): IxriTix = actor
    fun spine(): IxriTix = actor
    fun spineObject(): SpineObject = actor.spineObject
    fun getSpine(): SpineObject = actor.spineObject
    @JvmName("bodyOfScene")
    fun getBody(): IxriTix = actor

    @get:JvmName("grandpaValue")
    val grandpa: GrandpaActor
        get() = actor as GrandpaActor
    fun getGrandpaActor(): GrandpaActor = actor as GrandpaActor

    @get:JvmName("grandpaDataValue")
    val grandpaData: WalkState
        get() = (actor as GrandpaActor).getWalkState()

    fun motion(): Motion = motion
    fun getMovement(): Motion = motion
    fun getMotionController(): Motion = motion
    fun movementController(): Motion = motion
    @get:JvmName("movementValue")
    val movement: Motion
        get() = motion

    private var homeScale = 1f
    private var openDuration = 1f

    /** The scale grandpa is drawn at while he is in the doorway. */
    fun setHomeScale(value: Float) {
        homeScale = value
    }
    fun getHomeScale(): Float = homeScale

    /** Seconds the door stays open for the way in. */
    fun setOpenDuration(value: Float) {
        openDuration = value
    }
    fun getOpenDuration(): Float = openDuration

    /** Stops walking. */
    fun stopMoving() {
        motion.stop()
    }

    private var speedModeBase = Float.NaN

    /** 1: the body plays at its own speed; 2: also at the scene's playback speed. */
    fun setSpeedMode(mode: Int) {
        if (speedModeBase.isNaN()) speedModeBase = actor.speedScale
        actor.setSpeedScale(if (mode == 2) speedModeBase * getSpeedScale() else speedModeBase)
    }

    fun setPose(direction: Int) = setDirection(direction)

    fun setRotation(direction: Int) = setDirection(direction)

    // ---- Playing animations ----

    private val animator = Animator()

    fun animationController(): Animator = animator
    @get:JvmName("animationControllerValue")
    val animationController: Animator
        get() = animator
    fun getAnimator(): Animator = animator
    fun getAnimationPlayer(): Animator = animator
    fun getAnimationTracks(): Animator = animator
    fun animationTrack(): Animator = animator
    val skeletonHost: Animator
        get() = animator
    fun getSpinePlayer(): Animator = animator
    fun getSpineState(): Animator = animator

    /**
     * Plays animations on the body's tracks and keeps the body's per-track entry and name, so
     * commands waiting on a track see them. Each gets the scene's speed and mix.
     */
    inner class Animator {
        /** Plays name on the track; with queue set it follows what plays there. */
        fun setAnimation(track: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry? {
            val state = actor.spineObject.state
            val current = actor.trackEntries[track]
            val entry = if (queue && current != null && !current.isComplete) {
                state.addAnimation(track, name, loop, 0f)
            } else {
                state.setAnimation(track, name, loop)
            }
            val previous = actor.trackAnimationNames[track]
            if (previous.isNotEmpty() && previous != name) entry.mixDuration = getTransitionTime(previous, name)
            actor.trackEntries[track] = entry
            actor.trackAnimationNames[track] = name
            return entry
        }

        fun setAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? = setAnimation(track, name, loop, false)
        fun startAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? = setAnimation(track, name, loop, false)
        fun playAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? = setAnimation(track, name, loop, false)
        fun playAnimation(track: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry? = setAnimation(track, name, loop, queue)
        fun addAnimation(track: Int, name: String, loop: Boolean): SpineTrackEntry? = setAnimation(track, name, loop, true)
        fun addAnimation(track: Int, name: String, loop: Boolean, queue: Boolean): SpineTrackEntry? = setAnimation(track, name, loop, queue)
        fun play(track: Int, name: String, loop: Boolean): SpineTrackEntry? = setAnimation(track, name, loop, false)
        fun setAnimation(track: Int, e: ixritix.AnimationEvent): SpineTrackEntry? = trackControl.setAnimation(track, e)
        fun playAnimation(track: Int, e: ixritix.AnimationEvent): SpineTrackEntry? = trackControl.setAnimation(track, e)
        fun play(track: Int, e: ixritix.AnimationEvent): SpineTrackEntry? = trackControl.setAnimation(track, e)
        fun setEvent(track: Int, e: ixritix.AnimationEvent): SpineTrackEntry? = trackControl.setAnimation(track, e)

        /** The entry playing on each track. */
        fun getTracks(): Array<SpineTrackEntry?> = actor.trackEntries
        fun getTrackEntries(): Array<SpineTrackEntry?> = actor.trackEntries
        @get:JvmName("trackEntriesValue")
        val trackEntries: Array<SpineTrackEntry?>
            get() = actor.trackEntries

        /** The animation name playing on each track. */
        fun getTrackNames(): Array<String> = actor.trackAnimationNames
        fun getAnimationNames(): Array<String> = actor.trackAnimationNames

        fun getBonePosition(bone: String): Vector2 = actor.getBoneWorldPosition(bone)

        /** The body's animation speed. */
        fun setSpeed(value: Float) {
            actor.setSpeedScale(value)
        }
    }

    /** Plays a one-shot "mini_scene/..." animation on track 0 as a step of the queue. */
    fun playMiniScene(name: String) = addAnimation(name)

    /** Leaves the house, the step the coffee and mushroom scenes begin with. */
    fun playIdle() = exitHouse()

    /** Runs block once every command queued so far has completed. */
    fun onEvent(cb: (ActionEvent) -> Unit) = addCallback(cb)
    fun setOnComplete(cb: (Any?) -> Unit) = addCallback { cb(it) }
    fun setScriptListener(cb: (ActionEvent) -> Unit) = addCallback(cb)

    /** Queues a command (the names the scenes use). */
    fun add(command: BaseCommand) = addCommand(command)

    /** Stands still for the given seconds as a step of the queue. */
    fun addDelay(seconds: Float) = addCommand(Wait(seconds))

    /** Stands still for the given milliseconds as a step of the queue. */
    fun addDelay(ms: Int) = addCommand(Wait(ms / 1000f))
    fun sleep(ms: Long) = addCommand(Wait(ms / 1000f))

    private class Wait(private val seconds: Float) : BaseCommand() {
        private var elapsed = 0f
        override fun getName2() = "wait($seconds)"
        override fun start() = actor.motion.stop()
        override fun update2(dt: Float) {
            elapsed += dt
            if (elapsed >= seconds) complete()
        }
    }

    /** Starts a two-actor behaviour with this scene as one side. */
    fun runActivity(b: PairBehavior) = b.start()
    fun addScript(b: PairBehavior) = b.start()
    fun addBehaviour(b: PairBehavior) = b.start()

    fun commands(): Commands = Commands()

    /** The running command, as the actor asks about it. */
    val command = Commands()

    /** The queue as the scenes look at it. */
    inner class Commands {
        /** The class of the running command. */
        fun currentType(): KClass<*>? = commandQueue.current?.let { it::class }

        /** The class the running command was made under (its registry id), null when idle. */
        val stateClass: KClass<*>?
            get() = commandQueue.current?.kClass

        /** Completes the running command at once. */
        fun skip() {
            commandQueue.current?.complete()
        }
    }

    // ---- Elapsed time and randomness ----

    /** Seconds since the scene started. */
    @get:JvmName("elapsedTimeValue")
    val elapsedTime: Float
        get() = elapsedMs / 1000f
    fun elapsedTime(): Float = elapsedMs / 1000f
    fun getElapsedTime(): Float = elapsedMs / 1000f
    fun getElapsedSeconds(): Float = elapsedMs / 1000f
    fun elapsed(): Float = elapsedMs / 1000f

    private val sceneRandom = Random(Random.nextLong())
    fun randomizer(): Random = sceneRandom
    fun getRandom(): Random = sceneRandom
    fun random(): Random = sceneRandom
    val rng: Random
        get() = sceneRandom

    // ---- Sound ----

    private val sounds = SoundPlayer()
    fun soundPlayer(): SoundPlayer = sounds
    val soundTarget: SoundPlayer
        get() = sounds
    val soundManager: SoundPlayer
        get() = sounds
    fun getSoundPlayer(): SoundPlayer = sounds
    fun sounds(): SoundPlayer = sounds
    fun audioOwner(): SoundPlayer = sounds

    /** Plays sound files now or after a delay on the scene's clock. */
    inner class SoundPlayer {
        private val pending = ArrayList<Pair<Long, String>>()

        fun play(file: String): SoundHandle = sharedSounds.play(file)

        fun play(file: String, loop: Boolean): SoundHandle = sharedSounds.play(file, loop)

        fun play(delayMs: Long, file: String) {
            pending.add(Pair(elapsedMs + delayMs, file))
        }

        fun playDelayed(delayMs: Long, file: String) = play(delayMs, file)

        /** Ends a one-shot sound whose time has passed. */
        fun update(sound: SoundHandle) = sharedSounds.update(sound)

        internal fun update() {
            val due = pending.filter { it.first <= elapsedMs }
            pending.removeAll(due)
            for ((_, file) in due) play(file)
        }
    }

    // ---- Placement ----

    /** Puts grandpa at once on spot n, visible. */
    fun placeAtSpot(spot: Int) {
        val target = village.sceneMap.getSpot(spot)
        actor.worldX = target.x
        actor.worldZ = target.z
        actor.setVisible(true)
        // He stands there: no velocity left and the standing idle on track 0.
        motion.stop()
        trackControl.setAnimation(0, ixritix.AnimationEvent("idle/0", false, true))
    }

    fun standAt(spot: Int) = placeAtSpot(spot)
    fun teleportTo(spot: Int) = placeAtSpot(spot)
    fun placeAtPoint(spot: Int) = placeAtSpot(spot)

    /** Puts grandpa on spot n shifted by dx. */
    fun placeWithOffset(spot: Int, dx: Float) {
        placeAtSpot(spot)
        actor.worldX = actor.worldX + dx
    }

    fun placeAt(spot: Int, dx: Float) = placeWithOffset(spot, dx)

    /** Puts grandpa on spot n shifted by offset (x, z). */
    fun moveTo(spot: Int, offset: Vector2) {
        placeAtSpot(spot)
        actor.worldX = actor.worldX + offset[0]
        actor.worldZ = actor.worldZ + offset[1]
    }

    /** Puts grandpa in front of the door, where scenes start. */
    fun snapToStart() = placeAtSpot(YARD_SPOT)

    /** Leaves the house: the way out through the door as a step of the queue. */
    fun exitHouse() = addCommand(EnterAction())
    fun startWalking() = exitHouse()
    fun leaveHome() = exitHouse()
    fun enterScene() = exitHouse()

    /** Makes grandpa ready where he is: standing still and shown. */
    fun prepare() {
        motion.stop()
        actor.setVisible(true)
    }
    fun walkIn() = exitHouse()

    /** Clears grandpa's activity. */
    fun clearActivity() = actor.clearActivity()

    // ---- The village ----

    /** The village part the scene plays in. */
    @get:JvmName("villageValue")
    val village: VillageLifePart
        get() = (actor.landscapeView.landscape as VillageLandscape).villageLife

    fun village(): SceneVillage = SceneVillage.of(village)
    fun getView(): SceneView = SceneView()

    /** The village part's view: the container props are shown in. */
    inner class SceneView {
        val isDisposed: Boolean
            get() = village.isDisposed

        fun getContent(): rs.lib.mp.pixi.Container = village.container
    }
    fun scene(): SceneVillage = village()
    /** This scene, as partner scripts are told about it. */
    val scene: BaseScene
        get() = this
    val villageLandscape: VillageLandscape
        get() = actor.landscapeView.landscape as VillageLandscape

    fun getLandscape(): landscape.LandscapeView = actor.landscapeView
    fun renderContext(): rs.lib.mp.gl.RenderContext = actor.landscapeView.renderer.renderContext()
    fun positionZ(): Float = actor.worldZ
    fun currentPosition(): Vector2 = position

    /** The route the scene goes by (set with setRoute). */
    val routeMap: Route
        get() = checkNotNull(getRoute())

    /** Hands the motion a command set this frame to the body. */
    fun advanceActor(dt: Float) {
        motion.apply()
    }

    private val usedObjects = ArrayList<Any>()

    /** The village objects the scene holds (the bench it sits on), let go when it ends. */
    fun getUsedObjects(): MutableList<Any> = usedObjects
    fun landscape(): landscape.LandscapeView = actor.landscapeView
    fun landscapeView(): landscape.LandscapeView = actor.landscapeView

    /** The container the village's actors are drawn in. */
    val container: rs.lib.mp.pixi.Container
        get() = village.container
    fun container(): rs.lib.mp.pixi.Container = village.container
    fun layer(): Layer = Layer()
    fun getFarm(): Farm = Farm(village(), village.chickenFlock)
    fun getPathMap(): PathMap = PathMap(village.sceneMap)
    fun getLocations(): PathMap = getPathMap()
    fun ground(): PathMap = getPathMap()
    val grid: PathMap
        get() = getPathMap()
    fun pathFactory(): PathMap = getPathMap()
    fun getSpots(): PathMap = getPathMap()

    /** The spot grandpa stands nearest to. */
    fun getCurrentPointId(): Int = if (occupiedSpot >= 0) occupiedSpot else getPathMap().nearest(actor.worldX, actor.worldZ)

    private var occupiedSpot = -1

    /** Grandpa holds spot n: it is his current point until the scene ends. */
    fun occupySpot(spot: Int) {
        occupiedSpot = spot
    }

    private val spawns = ArrayList<Actor.Spawn>()

    /** Waits for the village actor data.name to be out (visible); then data.actor is set and onSpawn gets it. */
    fun spawnActor(data: Actor.Spawn) {
        spawns.add(data)
    }

    open fun onSpawn(data: Actor.Spawn) {}

    private fun updateSpawns() {
        for (spawn in spawns.toList()) {
            val found = village.container.getChildByName(spawn.name) as? IxriTix ?: continue
            if (!found.isVisible) continue
            spawns.remove(spawn)
            spawn.actor = found
            onSpawn(spawn)
        }
    }

    /** The scene's slot among the village actors, sent with its events. */
    fun getSlot(): Int = actorIndex

    private val lookAt = FishingActions()

    /** Where grandpa looks: around at random, or at a target. */
    fun getFishingActions(): FishingActions = lookAt
    fun fishing(): FishingActions = lookAt
    val camera: FishingActions
        get() = lookAt

    private var sceneRoute: Route? = null
    fun setRoute(value: Route) {
        sceneRoute = value
    }
    fun getRoute(): Route? = sceneRoute

    /** Where the scene draws grandpa, and the offset it keeps on screen. */
    val screenOffset = Vector2(0f, 0f)
    @get:JvmName("sideValue")
    val side: Int
        get() = actor.direction

    /** Draws grandpa at the depth of the given spot. */
    fun attachToScene(spot: spot.Spot) {
        actor.worldZ = spot.z
    }

    /** The screen as the scenes read it. */
    val config = Config()

    inner class Config {
        val screen = Screen()

        inner class Screen {
            val bounds = Bounds()
        }

        inner class Bounds {
            val width: Float
                get() = actor.landscapeView.camera.width
        }
    }

    /** Converts a screen point to the village layer: the screen shows the viewport's span. */
    inner class Layer {
        fun globalToLocal(v: Vector2): Vector2 = actor.landscape.viewport.let {
            Vector2(it.start + v[0] * (it.end - it.start) / config.screen.bounds.width, v[1])
        }
    }

    /** The grandma the scenes pair with. */
    fun grandma(): Grandma = village.grandma

    /** The dog, the target of grandma's snowballs. */
    fun getDogTarget(): IxriTix = village.dog

    val sceneContext = SceneContext()

    inner class SceneContext {
        /** The landscape's named timestamps. */
        val options
            get() = actor.landscape.storage
    }

    fun getLandscapeContext(): LightContext = LightContext()

    /** The light the scene's colours follow. */
    inner class LightContext {
        fun getLightModel(): LightModel = LightModel()
    }

    inner class LightModel {
        val daylight = Daylight()

        /** Applies the landscape's light at a distance (metres) to a colour transform. */
        fun applyLight(ct: FloatArray, distance: Float, layer: String) {
            actor.landscapeView.lightModel.applyLight(ct, distance, layer)
        }
    }

    inner class Daylight {
        fun getValue(): Float = actor.landscapeView.context.model.light.level.toFloat()
    }

    /** Undoes the colour transforms a scene put on grandpa's skeleton. */
    fun restoreColors() {
        val spineObject = actor.spineObject
        spineObject.setColorTransform(null)
        for (slot in listOf("candle", "flame", "fx_0003_glare_2")) spineObject.setSlotColorTransform(slot, null)
        actor.updateColorTransform()
    }

    private val headController by lazy { HeadController(actor) }
    fun getHead(): HeadController = headController

    private val headTracking = HeadTracking()
    fun getHeadTracking(): HeadTracking = headTracking

    /** Where the head looks, relative to the body (x, y, z). */
    inner class HeadTracking {
        private val offset = Transform(0f, 0f, 0f)
        private var enabled = true
        fun getOffset(): Transform = offset
        fun setEnabled(value: Boolean) {
            enabled = value
        }
        fun isEnabled(): Boolean = enabled
    }

    // ---- Props ----

    private val propSet = Props()
    fun props(): Props = propSet
    fun attachments(): Props = propSet

    /** The props grandpa holds or carries, by name. */
    inner class Props {
        private val held = LinkedHashSet<String>()

        fun isBusy(): Boolean = held.isNotEmpty()

        /** Shows the named prop in the hand's slot. */
        fun attachAt(hand: Int, slot: Int, name: String, x: Nothing?, offsetX: Float, offsetY: Float) {
            actor.spineObject.setAttachment(handSlot(hand, slot), name)
            held.add(name)
        }

        fun remove(name: String) {
            if (!held.remove(name)) return
            for (hand in 0..1) {
                for (slot in 0..1) {
                    if (actor.spineObject.getAttachment(handSlot(hand, slot)) == name) {
                        actor.spineObject.setAttachment(handSlot(hand, slot), null)
                    }
                }
            }
            val child = loaded.remove(name)
            child?.dispose()
        }

        /** Hangs the named actor's skeleton on the slot (the body's attachment rules). */
        fun attach(
            slot: String, bone: String, mass: Float, scale: Float, angBias: Float, sx: Float, sy: Float,
            x: Float, y: Float, mix: Float, discard: Boolean, actorName: String
        ) {
            actor.addAttachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mix, discard, actorName)
            held.add(actorName)
        }

        fun detach(actorName: String, slot: String) {
            actor.removeAttachment(actorName, slot)
            held.remove(actorName)
        }

        /**
         * Hangs the prop actor [name] (made with loadIxriTix) on the hand's slot: its skeleton is
         * drawn in the slot at [offset] plus [pivot], turned by [angle] degrees plus [bias], x scaled
         * by [sx] (-1 mirrors), mixing in over [mix] seconds.
         */
        fun attachAt(
            hand: Int, slot: Int, name: String, skin: String?, mix: Float, sx: Float, offset: Vector2,
            pivot: Vector2 = Vector2(0f), bias: Float = 0f, angle: Float = 0f
        ) {
            if (skin != null) loaded[name]?.spineObject?.skeleton?.setSkin(skin)
            actor.addAttachment(
                handSlot(hand, slot), handSlot(hand, slot), 1f, 1f, angle + bias, sx, 1f,
                offset[0] + pivot[0], offset[1] + pivot[1], mix, false, name
            )
            held.add(name)
        }

        /** Takes the prop actor [name] off the slot it hangs on; the prop itself stays. */
        fun detach(name: String) {
            val attachment = actor.getAttachmentMap()[name] ?: return
            actor.removeAttachment(name, attachment.slot)
            held.remove(name)
        }

        private fun handSlot(hand: Int, slot: Int) = "hand_${hand}_$slot"
    }

    private val loaded = HashMap<String, IxriTix>()

    /**
     * Makes the prop actor [name] (asset "grandpa", skin "<name>.skel") next to grandpa and plays
     * [anim] on it once loaded.
     */
    fun playPropAnimation(name: String, anim: String, scale: Float) {
        loadIxriTix(name, anim, scale) { it.spineObject.setAnimation(0, anim, true) }
    }

    /** Makes a prop actor from grandpa's assets, adds it to the village and calls back once loaded. */
    fun loadIxriTix(name: String, anim: String, scale: Float, onLoaded: (IxriTix) -> Unit): IxriTix? {
        if (village.isDisposed) return null
        val prop = IxriTix(actor.landscapeView)
        prop.name = name
        prop.assetName = "grandpa"
        prop.assetSource = "grandpa"
        prop.skinNames = arrayOf("$name.skel")
        prop.setIdleAnimation(anim)
        prop.scale = scale
        prop.worldX = actor.worldX
        prop.worldZ = actor.worldZ
        // Hidden until its scene uses it.
        prop.setVisible(false)
        village.container.addChild(prop)
        loaded[name] = prop
        prop.loadThen { onLoaded(it) }
        return prop
    }

    fun addIxriTix(name: String, anim: String, scale: Float): IxriTix =
        checkNotNull(loadIxriTix(name, anim, scale) {})

    fun createChildActor(name: String, anim: String, scale: Float): IxriTix? = loadIxriTix(name, anim, scale) {}

    fun addAttachment(name: String, anim: String, scale: Float): IxriTix? = loadIxriTix(name, anim, scale) {}

    fun addAttachment(name: String, anim: String, scale: Float, onLoaded: () -> Unit): IxriTix? =
        loadIxriTix(name, anim, scale) { onLoaded() }

    fun attachProp(name: String, anim: String, scale: Float, onLoaded: (IxriTix) -> Unit): IxriTix? =
        loadIxriTix(name, anim, scale, onLoaded)

    companion object {
        /** The door spot, where grandpa comes out of the house. */
        const val DOOR_SPOT = 2
        /** The yard in front of the door. */
        const val YARD_SPOT = 0

        private val sharedSounds = SoundManager()
    }
}
