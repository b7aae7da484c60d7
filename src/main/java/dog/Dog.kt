package dog

import animal.behavior.Animal
import animal.behavior.DogPose
import animal.move.BaseCommand
import landscape.LandscapeView
import placement.TargetKind
import street.Street
import util.Angles
import village.location.Location
import kotlin.random.Random

/**
 * The village dog. Between scripts it waits a while and then picks one of its tasks at random:
 * lying by the bench, barking at the tree, running along the road or resting where it is.
 */
class Dog(view: LandscapeView) : Animal(view) {
    var pose: DogPose = DogPose.STAND
    var targetKind: TargetKind.Category = TargetKind.Category.NONE
    var level: Location.Type = Location.Type.YARD
        private set
    private var stickEnabled = false
    private var stickHold = 0f

    init {
        name = "dog"
        assetName = "dog"
        assetSource = "dog"
        skinNames = arrayOf("dog.skel")
        idleAnimation = "walk/stay"
        facing = Angles.RIGHT
        turnSpeed = 40f
        stopSpeed = 20f
        standDistance = 15f
    }

    val currentScript
        get() = script

    fun setLane(lane: Street.Lane) {
        level = if (lane == Street.Lane.ROAD) Location.Type.ROAD else Location.Type.YARD
    }

    override fun getPoseCommand(pose: DogPose): BaseCommand = DogChangePoseAction(pose)

    fun isStickEnabled(): Boolean = stickEnabled

    fun setStickEnabled(value: Boolean) {
        stickEnabled = value
    }

    /** How far the stick is in the mouth, 0 (on the ground) to 1 (held). */
    fun getStickHold(): Float = stickHold

    fun setStickHold(value: Float) {
        stickHold = value
    }

    /** Grandpa's stick game: the dog fetches until the scene sends dog_fetch_finish. */
    fun startFetch() {
        val fetch = FetchBehavior(this)
        // A dog not yet in the scene is placed at the start spot at once.
        if (!isVisible) fetch.setFlags(1u)
        runScript(fetch)
    }

    fun runWhenReady(block: () -> Unit) {
        runWhenLoaded { block() }
    }

    /** The dog can be petted while it is in the scene and not busy with an activity. */
    fun isPettable(): Boolean = isVisible && currentActivity == null

    /** The dog has come into the scene. */
    fun isKnown(): Boolean = isInitialized && isVisible

    fun runTest() {
        runScript(TimedTask(this, 1))
    }

    fun runRandom() {
        if (isDisposed) return
        val task = when (Random.nextInt(4)) {
            0 -> BenchTask(this)
            1 -> TreeTask(this)
            2 -> RoadRunBehavior(this)
            else -> TimedTask(this, 0)
        }
        runScript(task)
    }

    fun start() {
        scheduleTiming()
    }

    override fun onTick(deltaSeconds: Float) {
        // A script still running keeps the animal busy until the next turn.
        if (script?.isRunning == true) scheduleTiming() else runRandom()
    }

    override fun isRequestHandled(request: String): Boolean {
        // Grandpa's play is taken only when the dog is free or already asked for it, and not
        // during an exclusive behaviour.
        if ((script as? DogBehaviour)?.let { it.isRunning && it.isExclusive() } == true) return false
        return request == "play_dog_grandpa" && (currentActivity == null || currentActivity == request)
    }
}
