package character

import anim.SkinSets
import app.grandma.Grandma
import app.village.scene.PairBehavior
import audio.SoundManager
import cat.behavior.Cat
import controller.DoorController
import cow.Cow
import ixritix.AnimationEvent
import ixritix.IxriTix
import landmark.Landmark
import landmark.Landmarks
import landscape.Landscape
import rs.lib.mp.spine.SpineTrackEntry
import scene.SceneMap
import spot.Spot
import time.Clock
import village.TrackControllerBase
import village.grandpa.GrandpaActor
import village.life.Actor
import village.life.VillageLandscape
import village.life.VillageLifePart
import kotlin.random.Random
import kotlin.reflect.KClass

/**
 * Base of grandma's scripts. The start index (setIndex) says how the script begins: 1 puts her
 * on the spot at once, anything else brings her in. doInit runs before the start, doStart once at
 * the start, and whenever the queue has drained doNext/doNextAction queue the next steps; the
 * script ends when they queue nothing, unless she has an activity going on: then she waits for
 * her partner. The house door's clips can be synced with hers.
 */
abstract class SpineScript(id: String, actor: IxriTix) : Actor(id, actor) {
    private val defaultTrackController by lazy { TrackControllerBase(this) }
    private val random = Random(Clock.currentTimeMillis() + id.hashCode())
    private var index = 0
    private var startSpot = 0
    private var alwaysSpawn = false
    private var startMs = 0L
    private val controller = Controller()

    open val trackControllerBase: TrackControllerBase
        get() = defaultTrackController

    /** The delay before the door follows her clip. */
    open val trackDelay: Float
        get() = 0f

    /** Set by the scripts with their home clips (grandma's home-in sets 1). */
    var track = 0

    var speedScale: Float
        get() = actor.getSpeedScale()
        set(value) {
            actor.setSpeedScale(value)
        }

    /** Her clip and the door's clip kept at the same time: the second follows the first. */
    val trackPairs: MutableList<Pair<SpineTrackEntry, SpineTrackEntry>> = ArrayList()

    /** The house door, whose clips go with hers. */
    val animationHost = AnimationHost()

    val displayActor: IxriTix
        get() = actor

    fun character(): IxriTix = actor

    // Hooks

    open fun getAnimationSpeed(i: Int, name: String): Float = 1f

    open fun getFlipAnimation(walkAnim: String, z: Boolean): String? = null

    open fun getTurnAnimation(walkAnim: String, rotate: Boolean): String? = getFlipAnimation(walkAnim, rotate)

    open fun getAnimationMix(cur: String, next: String): Float = getTransitionTime(cur, next)

    /** (her clip, the door's clip) for going into the house. */
    open fun getOpenHomeIn(i: Int = 0): Pair<String, String> = Pair(SkinSets.getHomeInAnimations()[0], "open_home_in")

    /** (her clip, the door's clip) for coming out of the house. */
    open fun getOpenHomeOut(z: Boolean): Pair<String, String> =
        Pair(SkinSets.getHomeOutAnimations()[if (z) 1 else 0], "open_home_out")

    /** Plays her way into the house and the door's with it (z: she turns round as she goes). */
    open fun setupHomeAnimation(z: Boolean) {
        playWithDoor(getOpenHomeIn(), z)
        animationHost.state().setAnimation("idle", 1f, true)
    }

    /** Her clip on track 0 and the door's clip with it, kept at the same time. */
    private fun playWithDoor(clips: Pair<String, String>, z: Boolean) {
        val entry = trackControllerBase.playAnimation(0, clips.first, false, z)
        val door = animationHost.state().addAnimation(clips.second, trackDelay)
        if (entry != null && door != null) trackPairs.add(Pair(entry, door))
    }

    /** She comes out of the house: her home-out clip with the door's, then the door rests. */
    inner class HomeOut : animal.move.BaseCommand() {
        override fun getName2(): String = "homeOut"

        override fun start() {
            playWithDoor(getOpenHomeOut(false), false)
            animationHost.state().setAnimation("idle", 1f, true)
        }

        override fun update2(dt: Float) {
            waitTrack(0, dt)
        }
    }

    open fun isInterruptible(baseAnim: String): Boolean = true

    open fun canInterrupt(baseAnim: String): Boolean = isInterruptible(baseAnim)

    open fun doInit() {}

    open fun doNext() {}

    open fun doNextAction() {}

    /** The state the script is in, as its controller reports it. */
    protected open fun stateClass(): KClass<*> = this::class

    // Lifecycle

    override fun start() {
        if (!isStarted) {
            startMs = Clock.currentTimeMillis()
            doInit()
        }
        super.start()
    }

    override fun onUpdate() {
        doNext()
        doNextAction()
        // With an activity going on (or asked for) she waits for her partner instead of ending.
        if (commandQueue.isIdle && (actor.activity != null || actor.getPendingActivity() != null)) {
            addCommand(animal.move.DelayAction(WAIT_MS))
        }
    }

    /** Once she disappears (into the house or out of view) the script ends after its queue. */
    override fun onActionStarted(command: animal.move.BaseCommand) {
        super.onActionStarted(command)
        if (command is animal.move.DisappearAction) finish()
    }

    override fun onFrame() {
        super.onFrame()
        trackPairs.removeAll { it.first.isEnded || it.second.isEnded }
        for ((a, b) in trackPairs) {
            b.trackTime = a.trackTime
        }
    }

    fun getScriptId(): String = id

    fun setIndex(i: Int) {
        index = i
    }

    fun getIndex(): Int = index

    fun canSpawn(i: Int): Boolean = alwaysSpawn || index == i

    fun hasFlag(i: Int): Boolean = index == i

    /** The start index under the name the shots give it (1: she is on her spot at once). */
    fun setPriority(value: Int) = setIndex(value)

    /** Seconds since the script started. */
    fun getRunTime(): Float = (Clock.currentTimeMillis() - startMs) / 1000f

    fun random(): Random = random

    fun controller(): Controller = controller

    fun getController(): Controller = controller

    /** Whether her own walking is held off (manual: only the queued commands move her). */
    inner class Controller {
        var isManual = false
            private set

        fun setManual(value: Boolean) {
            isManual = value
        }

        fun getStateClass(): KClass<*> = stateClass()
    }

    // Placement

    fun setStartSpot(i: Int) {
        startSpot = i
    }

    fun setAlwaysSpawn(value: Boolean) {
        alwaysSpawn = value
    }

    /** Puts her at once on the spot, visible. */
    fun placeAtSpot(spot: Int) {
        val s = getSpots().getSpot(spot)
        actor.worldX = s.x
        actor.worldZ = s.z
        actor.setVisible(true)
    }

    /** Puts her on the spot shifted by (x, z). */
    fun placeAt(spot: Int, x: Float, z: Float) {
        placeAtSpot(spot)
        actor.worldX = actor.worldX + x
        actor.worldZ = actor.worldZ + z
    }

    /** She is on her start spot at once. */
    fun spawn() = placeAtSpot(startSpot)

    fun resetPosition() = placeAtSpot(startSpot)

    /**
     * She comes into the scene at the spot, out of the house when she is in it; the queued walk
     * takes her on from there.
     */
    fun enterFrom(spot: Int) {
        if (actor.isVisible) return
        placeAtSpot(spot)
        addCommand(HomeOut())
    }

    fun setEntrance(direction: Int) = setDirection(direction)

    fun setApproachDirection(direction: Int) = setDirection(direction)

    fun direction(): Int = direction

    fun applyFlipState(value: Boolean) {
        actor.setFlipRequested(value)
    }

    /** Turns her round: the turn clip for the walk plays, then onDone runs. */
    fun turn(rotate: Boolean, walkAnim: String, onDone: () -> Unit) {
        val clip = getTurnAnimation(walkAnim, rotate)
        val entry = if (clip != null) trackControl.setAnimation(0, AnimationEvent(clip, false)) else null
        if (entry == null) onDone() else entry.runOnComplete(onDone)
    }

    /** A step of a walk: she turns to face the direction (1 left, 2 right), through her turn clip if she has one. */
    inner class SpineStep(private val dir: Int) : animal.move.BaseCommand() {
        override fun getName2(): String = "spineStep($dir)"

        override fun start() {
            val script = this@SpineScript
            if (script.direction == dir) {
                complete()
                return
            }
            script.turn(true, script.actor.baseAnimationName + "/0") {
                script.direction = dir
                complete()
            }
        }
    }

    // Queueing

    fun enqueue(command: animal.move.BaseCommand) = addCommand(command)

    fun queueAnimation(name: String) = addAnimation(name)

    fun playAnim(name: String) = addAnimation(name)

    /** Waits ms before the next step. */
    fun delay(ms: Int) = addCommand(animal.move.DelayAction(ms))

    fun startBehavior(behavior: PairBehavior) = behavior.start()

    fun animations(): Animations = Animations()

    inner class Animations {
        fun play(track: Int, name: String, loop: Boolean): SpineTrackEntry? =
            trackControllerBase.createTrackEntry(track, AnimationEvent(name, false, loop))
    }

    // The village

    val villageLife: VillageLifePart
        get() = (actor.landscape as VillageLandscape).villageLife

    fun village(): Village = Village()

    fun getVillage(): Village = Village()

    inner class Village {
        fun getGrandma(): Grandma = villageLife.grandma
        fun getCat(): Cat = villageLife.cat
        fun cow(): Cow = villageLife.cow
        fun house(): DoorController = villageLife.doorController

        /** Grandpa, her partner in the games. */
        fun partner(): GrandpaActor = villageLife.grandpa
    }

    fun getSpots(): SceneMap = villageLife.sceneMap

    fun spots(): SceneMap = villageLife.sceneMap

    /** The tree, the house and the well, where the spots of those kinds are. */
    fun getLandmarks(): Landmarks {
        val map = villageLife.sceneMap
        fun z(type: Spot.Type): Float = (0 until map.size).map { map.getSpot(it) }.first { it.type == type }.z
        return Landmarks(
            listOf(
                Landmark(Landmark.Type.TREE, z(Spot.Type.TREE)),
                Landmark(Landmark.Type.HOUSE, z(Spot.Type.HOUSE)),
                Landmark(Landmark.Type.WELL, z(Spot.Type.WELL)),
            )
        )
    }

    fun landscape(): Landscape = actor.landscape

    fun actorId(): Any = actor.name ?: id

    fun soundManager(): SoundManager = sounds

    /** Shows a prop skeleton (e.g. the bucket) by her, loaded and set up by init. */
    fun addPropActor(name: String, anim: String, scale: Float, init: (IxriTix) -> Unit): IxriTix {
        val prop = IxriTix(actor.landscapeView)
        prop.name = "${name}_prop"
        prop.assetName = name
        prop.assetSource = name
        prop.skinNames = arrayOf("$name.skel")
        prop.idleAnimation = anim
        prop.scale = scale
        prop.worldX = actor.worldX
        prop.worldZ = actor.worldZ
        villageLife.container.addChild(prop)
        prop.loadThen { init(it) }
        return prop
    }

    /** The door's animation state, as her home clips drive it. */
    inner class AnimationHost {
        fun state(): HostState = HostState(villageLife.doorController)
    }

    class HostState(private val door: DoorController) {
        /** Plays the door clip after delay seconds. */
        fun addAnimation(name: String, delay: Float): SpineTrackEntry? {
            val entry = door.playTrack(name, 1f) ?: return null
            entry.delay = delay
            return entry
        }

        /** Plays the door clip once the one playing has ended. */
        fun setAnimation(name: String, mix: Float, loop: Boolean) {
            door.queueAnimation(name, 1f, loop)
        }
    }

    companion object {
        private const val WAIT_MS = 250
        private val sounds = SoundManager()
    }
}
