package village.life

import animal.move.BaseCommand
import events.EventSource
import geom.Vector2
import ixritix.AnimationEvent
import ixritix.IxriTix
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scene.SceneMap
import script.ActionEvent
import actor.Verdict
import app.village.scene.PairBehavior
import math.Transform

/** Whether a script takes a requested activity. */
typealias ActivityResult = actor.Verdict

/**
 * The actor-script base: a script that drives one body (the IxriTix) through a queue of
 * commands. Every frame of the host clock it starts and updates its commands and moves the body
 * by its motion. When the queue drains it asks its hooks (thinking, onArrived, updateMovement,
 * onIdle, onUpdate) for more; if none comes, or finish() was asked for, the script ends.
 */
open class Actor(val id: String, actor: IxriTix) : ActionEvent() {
    /** A sticky event that says an activity is going on. */
    class ActivityEvent(name: String) : EventSource.DogEvent(name, null, sticky = true)

    // The body, under the names the scripts use for it.
    val actor: IxriTix = actor
    @get:JvmName("ixriTixValue")
    val ixriTix: IxriTix
        get() = actor
    fun getIxriTix(): IxriTix = actor
    val body: IxriTix
        get() = actor
    val screenActor: IxriTix
        get() = actor
    val creature: IxriTix
        get() = actor
    fun glActor(): IxriTix = actor

    override fun ownerName(): String? = actor.name

    val commandQueue = CommandQueue(this)
    fun commandQueue(): CommandQueue = commandQueue
    @get:JvmName("commandsValue")
    val commands: CommandQueue
        get() = commandQueue
    fun getCommands(): CommandQueue = commandQueue
    val queue: CommandQueue
        get() = commandQueue

    /** The body's motion, shared by every script that drives it. */
    @get:JvmName("motionValue")
    val motion: Motion
        get() = motions.getOrPut(actor) { Motion(actor) }
    fun getMotion(): Motion = motion
    val spine = Spine()
    val trackControl = TrackControl()
    val animationState: TrackControl
        get() = trackControl
    val animationHelper: TrackControl
        get() = trackControl
    val tracks = Tracks()

    val spineObject: SpineObject
        get() = actor.spineObject
    val spineHost: SpineObject
        get() = actor.spineObject
    val skeleton: SpineObject
        get() = actor.spineObject

    val context
        get() = actor.context

    /** The village bus. */
    @get:JvmName("eventSourceValue")
    val eventSource: EventSource
        get() = EventSource.main
    fun getEventSource(): EventSource = EventSource.main
    fun getEvents(): EventSource = EventSource.main
    fun events(): EventSource = EventSource.main
    fun eventSource(): EventSource = EventSource.main

    /** The village part the body lives in. */
    val world: VillageLifePart
        get() = (actor.landscapeView.landscape as VillageLandscape).villageLife

    /** The village's spot map, also the route the walks go by. */
    val map: SceneMap
        get() = world.sceneMap
    @get:JvmName("routeValue")
    val route: SceneMap
        get() = map
    val nodes: SceneMap
        get() = map

    /** The display object the body is. */
    val view: IxriTix
        get() = actor

    /** A ground position (x, z) in the script's frame, which is the world's. */
    fun toLocal(p: Vector2): Vector2 = p.copy()

    fun transformToWorld(p: Transform): Transform = Transform(p.x, p.y, p.z)

    /** The world position (x, y, z) the body is drawn at for a world point. */
    fun toScreen(p: Transform): FloatArray = p.values.copyOf()

    /** The screen point of the ground position p (x, z); its y is the screen height. */
    fun projectWithZ(p: Vector2, z: Float): Transform {
        val view = actor.landscapeView
        return Transform(view.projectX(p[0], p[1]), view.projectY(0f, p[1]), z)
    }

    @get:JvmName("facingValue") @set:JvmName("assignFacing")
    var facing: Int
        get() = actor.facing
        set(value) {
            actor.facing = value
        }
    fun setFacing(value: Int) {
        facing = value
    }

    @get:JvmName("directionValue") @set:JvmName("assignDirection")
    var direction: Int
        get() = actor.direction
        set(value) {
            actor.direction = value
        }
    fun getDirection(): Int = direction
    fun setDirection(value: Int) {
        direction = value
    }

    /** The body's ground position (x, z). */
    val position: Vector2
        get() = Vector2(actor.worldX, actor.worldZ)

    var walkSpeed: Float = 1f
    val turnSpeed: Float
        get() = actor.turnSpeed

    /** Tags and activities the script carries (read by gates and pair behaviours). */
    @get:JvmName("flagsValue")
    val flags: MutableSet<String> = LinkedHashSet()

    var autoRestart = false

    /** The activities the script has going on. */
    val activities = Activities()

    /** The idle hooks run only after the script has been idle for timer.delay seconds. */
    val timer = Timer()
    private var idleTime = 0f
    private val states = StateMachine()

    fun stateMachine(): StateMachine = states
    val stateMachine: StateMachine
        get() = states
    private val partnerList = ArrayList<Actor>()
    private var thinking: ((Actor) -> Unit)? = null
    /** The two sides of a pair think in turn. */
    private var turn = true

    /**
     * The pair the script thinks in, kept until its queue drains after the pair has stopped: the
     * finish steps the pair queued end the pair, not the script.
     */
    var pair: PairBehavior? = null
    private var child: ActionEvent? = null
    private var finishRequested = false
    private var busy = false
    private var flipEnabled = false

    /** This script and its partners. */
    val siblings: Iterable<Actor>
        get() = listOf(this) + partnerList

    fun partners(): MutableList<Actor> = partnerList

    /** Runs f whenever the script has nothing left to do, instead of the idle hooks. */
    fun setThinking(f: (Actor) -> Unit) {
        thinking = f
        turn = true
    }

    /** Removes f if it is the installed thinking; true if it was. */
    fun removeThinking(f: (Actor) -> Unit): Boolean {
        if (thinking != f) return false
        thinking = null
        return true
    }

    // Lifecycle

    override fun start() {
        if (isStarted) return
        super.start()
        if (isFinished) return
        onStart()
        onEnter()
    }

    /** Ends the script once its queue has drained (and its child script has ended). */
    override fun finish() {
        if (commandQueue.isIdle && child == null) end() else finishRequested = true
    }

    fun finishScript() = finish()

    override fun doCancel() {
        child?.cancel()
        commandQueue.clear()
        commandQueue.current?.interrupt()
    }

    override fun doFinish() {
        motion.stop()
        states.setState(null)
        child?.cancel()
        onExit()
        onDispose()
        dispose()
    }

    override fun doTick(dt: Long) {
        // Once its landscape is disposed the host gives the script no more frames.
        if (actor.landscape.isDisposed) return
        val sec = dt / 1000f
        commandQueue.update(sec)
        motion.step(sec)
        onFrame()
        updateFade(dt)
        if (isFinished || child != null || !commandQueue.isIdle) return
        if (finishRequested) {
            end()
            return
        }
        idleTime += sec
        // A pair's thinking keeps its partner in step, so it does not wait out the idle delay.
        if (thinking == null && idleTime < timer.delay) return
        if (thinking != null && !turn) return
        idleTime = 0f
        idle()
    }

    /** The queue drained: the hooks get a chance to queue more; with nothing queued it ends. */
    protected open fun idle() {
        if (busy) {
            busy = false
            onArrived()
        }
        val think = thinking
        if (think != null) {
            turn = false
            for (partner in partnerList) partner.turn = true
            think(this)
        } else {
            pair = null
            updateMovement()
            onIdle()
            onUpdate()
        }
        commandQueue.startNext()
        // Commands that completed within start() count too: only a pass that started none ends the script.
        if (!isFinished && child == null && commandQueue.isIdle && thinking == null && !busy) finish()
    }

    /** Called right before each command starts. */
    open fun onActionStarted(command: BaseCommand) {
        busy = true
        idleTime = 0f
    }

    open fun onStart() {}
    open fun onEnter() {}
    open fun onExit() {}
    open fun onIdle() {}
    open fun onUpdate() {}
    open fun onArrived() {}
    open fun updateMovement() {}
    open fun onFrame() {}
    open fun updateFade(dt: Long) {}
    open fun onDispose() {}
    open fun dispose() {}

    open fun checkActivity(activity: String): Verdict = Verdict.PASS
    open fun onActivity(id: String): ActivityResult = checkActivity(id)
    open fun getTags(): Set<String> = flags
    open fun getMoveSpeed(): Float = walkSpeed
    open fun getTurnAnimations(cur: String, next: String): Array<String>? = null
    open fun getTransitionPath(cur: String, next: String): Array<String>? = null
    open fun getTransitionTime(cur: String, next: String): Float = 0.2f

    /** The locomotion clip a move plays on track 0 (the base animation's own, unless a script says otherwise). */
    open fun getWalkAnimation(speed: Float, isWalk: Boolean): String = spine.baseName + "/default"

    /** The angle an animation name turns to, e.g. "rotation/45" gives 45; 0 without a number. */
    fun directionOf(animName: String): Int =
        animName.substringAfterLast('/').filter { it.isDigit() }.toIntOrNull() ?: 0

    // Queueing

    fun addCommand(command: BaseCommand) {
        commandQueue.add(command)
    }

    fun addAction(command: BaseCommand) = addCommand(command)

    fun playAction(command: BaseCommand) = addCommand(command)

    /** Puts the command before everything waiting. */
    fun insertCommand(command: BaseCommand) {
        commandQueue.add(0, command)
    }

    /** Runs the script as a step of the queue. */
    fun addAction(script: Actor) = addCommand(ScriptCommand(script))

    fun addTask(task: ActionEvent) = addCommand(ScriptCommand(task))

    fun whenDone(block: () -> Unit) = addCommand(Callback(block))

    fun whenFirst(block: () -> Unit) = insertCommand(Callback(block))

    fun addCallback(cb: (ActionEvent) -> Unit) = addCommand(Callback { cb(this) })

    /** Plays the animation on track 0 as a step of the queue. */
    fun addAnimation(name: String) = addCommand(AnimationStep(name))

    /** The first animation of a sequence: a step of the queue like addAnimation. */
    fun startAnimation(name: String) = addAnimation(name)

    fun queueScript(name: String) = addAnimation(name)

    fun playScript(name: String) = addAnimation(name)

    /** Plays the animation on track 0 now. */
    fun playAnimation(name: String) {
        trackControl.setAnimation(0, AnimationEvent(name, false))
    }

    /** Plays to on track 0 after from (mixing from one to the other), looping or not. */
    fun playAnimation(from: String, to: String, loop: Boolean) {
        val entry = trackControl.setAnimation(0, AnimationEvent(to, false, loop))
        if (entry != null && from.isNotEmpty() && from != to) entry.mixDuration = getTransitionTime(from, to)
    }

    fun currentCommand(): BaseCommand? = commandQueue.current

    /** Runs a child script; the queue waits until it ends, then the idle hooks run again. */
    fun startScript(script: ActionEvent) {
        child?.cancel()
        child = script
        script.onFinish.add {
            if (child === script) child = null
        }
        script.start()
    }

    fun playScript(script: Actor) = startScript(script)

    open fun switchToScript(script: Actor) = startScript(script)

    fun runChild(c: ActionEvent.Child) = startScript(c)

    fun runScript(script: Actor, onEnd: () -> Unit) {
        script.onFinish.add { onEnd() }
        startScript(script)
    }

    fun setFlipEnabled(value: Boolean) {
        flipEnabled = value
    }

    /** Clears every track of the body. */
    fun resetAnimation() {
        actor.clearAllTracks()
    }

    fun refreshAnimation() {
        val name = spine.trackNames[0]
        if (name.isNotEmpty()) trackControl.setAnimation(0, AnimationEvent(name, false, spine.trackEntries[0]?.loop ?: false))
    }

    /** Keeps the motion's cap at the run step while a run comes to its stop (the stop clip plays on). */
    fun refreshRun() {
        motion.maxSpeed = actor.getRunStep()
    }

    /** The handle pair behaviours and scenes use to drive the script from outside. */
    fun script(): Handle = handle

    private val handle = Handle()

    inner class Handle {
        /** Clears what was set on the body's view: its drawing depth goes back to its world z. */
        fun clearView() = actor.setPseudoZ(Float.NaN)

        /** (Re)starts the script: what is queued is dropped and the idle hooks (or its thinking) decide anew, now. */
        fun start() {
            commandQueue.clear()
            commandQueue.current?.interrupt()
            if (!isStarted) this@Actor.start() else if (isRunning) idle()
        }

        /** Runs the command before anything else, aborting the running one. */
        fun execute(command: BaseCommand) {
            insertCommand(command)
            commandQueue.cancel()
            commandQueue.startNext()
        }
    }

    /** An actor a scene waits to appear: its name, the body once there, and how far off it appears. */
    class Spawn(val name: String, var actor: IxriTix?, val distance: Float)

    class Timer {
        /** Seconds. */
        var delay = 0f
    }

    inner class Activities {
        /** Ends the body's activity and the script's state. */
        fun reset() {
            actor.clearActivity()
            states.setState(null)
        }
    }

    /**
     * The script's named state, told to the village as an activity event while it lasts. While it
     * is stopped the state stays as it is (setState is ignored).
     */
    inner class StateMachine {
        var state: String? = null
            private set
        @set:JvmName("assignRunning")
        var isRunning = true

        fun setRunning(value: Boolean) {
            isRunning = value
        }

        fun setState(name: String?) {
            if (!isRunning) return
            state?.let { eventSource.cancel(it) }
            state = name
            name?.let { eventSource.dispatch(ActivityEvent(it)) }
        }
    }

    /** A command that runs a function. */
    private class Callback(private val block: () -> Unit) : BaseCommand() {
        override fun getName2() = "callback"

        override fun start() {
            block()
            complete()
        }
    }

    /** A command that plays one animation on track 0 and completes when it ends. */
    private inner class AnimationStep(private val clip: String) : BaseCommand() {
        override fun getName2() = "animation($clip)"

        override fun start() {
            playAnimation(clip)
        }

        override fun update2(dt: Float) {
            waitTrack(0, dt)
        }
    }

    /** A command that runs a script and completes when it ends. */
    private inner class ScriptCommand(private val task: ActionEvent) : BaseCommand() {
        override fun getName2() = "script(${task.logName})"

        override fun start() {
            task.onFinish.add { if (!isCompleted()) complete() }
            startScript(task)
        }

        override fun interrupt() {
            task.cancel()
            super.interrupt()
        }
    }

    /** The skeleton side of the body, as commands read it. */
    inner class Spine {
        val speed: Float
            get() = actor.speed
        val trackEntries: Array<SpineTrackEntry?>
            get() = actor.trackEntries
        /** The clip name playing on each track. */
        val trackNames: Array<String>
            get() = actor.trackAnimationNames
        var baseName: String
            get() = actor.baseAnimationName
            set(value) {
                actor.baseAnimationName = value
            }
        val fallbackAnimation: String
            get() = actor.idleAnimation ?: "idle"
        val isDisposed: Boolean
            get() = actor.isDisposed
        val isSpawned: Boolean
            get() = actor.isInitialized
        val name: String
            get() = actor.name ?: id
        val scale: Float
            get() = actor.scale
        var direction: Int
            get() = actor.direction
            set(value) {
                actor.direction = value
            }
        var rotation: Float
            get() = actor.rotation
            set(value) {
                actor.rotation = value
            }
    }

    /**
     * Plays animations on the body's tracks. The entry and the clip name are stored for the
     * track at once, so callers read them right after.
     */
    inner class TrackControl {
        fun setAnimation(track: Int, e: AnimationEvent): SpineTrackEntry? {
            val entry = actor.spineObject.state.setAnimation(track, e.name, e.loop)
            entry.timeScale = e.timeScale
            actor.trackEntries[track] = entry
            actor.trackAnimationNames[track] = e.name
            actor.onAnimationEvent(track, e, entry)
            return entry
        }

        fun playAnimation(name: String) = setAnimation(0, AnimationEvent(name, false))

        fun setEmptyAnimation(track: Int, mix: Float) {
            actor.spineObject.state.setEmptyAnimation(track, mix)
            actor.trackEntries[track] = null
            actor.trackAnimationNames[track] = ""
        }

        fun clearTrack(track: Int) {
            actor.spineObject.state.clearTrack(track)
            actor.trackEntries[track] = null
            actor.trackAnimationNames[track] = ""
        }
    }

    /** The body's tracks: a track is free when nothing plays on it. */
    inner class Tracks {
        fun isFree(track: Int): Boolean {
            val e = actor.trackEntries[track]
            return e == null || (e.isComplete && !e.loop)
        }
    }

    companion object {
        private val motions = java.util.WeakHashMap<IxriTix, Motion>()
    }
}
