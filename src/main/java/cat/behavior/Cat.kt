package cat.behavior

import animal.behavior.Animal
import animal.behavior.DogPose
import animal.move.BaseCommand
import landscape.LandscapeView
import pet.CatPlayScript
import script.ActionEvent
import spot.Spot
import village.life.Actor
import village.life.ActivityResult
import village.location.Location
import kotlin.random.Random

/**
 * The village cat. Between scripts it waits a while and then roams; its pose (standing, sitting,
 * lying) changes through the pose clips, and it takes grandma's play only when its script lets it.
 */
class Cat(view: LandscapeView) : Animal(view) {
    var pose: DogPose = DogPose.STAND
    private var spotType: Spot.Type = Spot.Type.GROUND

    init {
        name = "cat"
        assetName = "cat"
        assetSource = "cat"
        skinNames = arrayOf("cat.skel")
        idleAnimation = "idle/default"
        facing = 2
        walkStep = 60f
        turnSpeed = 30f
        stopSpeed = 15f
        standDistance = 10f
        // Its home spot is the big tree.
        enterLevel(Location.Kind.TREE)
    }

    val currentScript: Actor?
        get() = script as? Actor

    fun applyPose(value: DogPose) {
        pose = value
    }

    override fun getPoseCommand(pose: DogPose): BaseCommand = ChangePoseActivity(pose)

    /** Queues the pose change on the cat's running script, or takes the pose at once without one. */
    fun changePose(value: DogPose) {
        val s = currentScript
        if (s != null && s.isRunning) s.addCommand(ChangePoseActivity(value)) else applyPose(value)
    }

    fun hasActivity(activity: String): Boolean = isActivity(activity)

    fun getActivity(): String? = getCurrentActivity()

    /** The cat's script if it has paused to wait for a partner. */
    fun getWaitingScript(): CatScript? = (currentScript as? CatScript)?.takeIf { it.isRunning && it.isWaiting }

    fun setSpotType(type: Spot.Type) {
        spotType = type
    }

    fun getSpotType(): Spot.Type = spotType

    fun runTest() {
        runScript(TrackSequenceScript(this))
    }

    fun runRandom() {
        if (isDisposed) return
        val roam = CatRoamScript(this)
        roam.setEnabled(Random.nextFloat() < 0.5f)
        runScript(roam)
    }

    fun start() {
        scheduleTiming()
    }

    /** The timed pick: a cat busy with a script keeps it; the next pick comes when it ends. */
    override fun onTick(deltaSeconds: Float) {
        if (script?.isRunning == true) return
        runRandom()
    }

    /** A script other than the play ends the play with grandma the cat has taken on. */
    override fun runScript(script: ActionEvent) {
        if (script !is CatPlayScript) clearActivity()
        super.runScript(script)
    }

    /**
     * A request is taken when the running script lets it pass; it then waits as the pending
     * activity. For grandma's play the cat goes to wait for her beside her play spot (CatPlayScript
     * with its GrandmaPlayScript companion).
     */
    override fun isRequestHandled(request: String): Boolean {
        val s = currentScript
        if (s != null && s.isRunning && s.onActivity(request) != ActivityResult.PASS) return false
        if (request == "play_cat_grandma" && !(s is CatPlayScript && s.isRunning)) {
            runScript(CatPlayScript(this).also { it.setCompanionScript(GrandmaPlayScript(it)) })
        }
        setPendingActivity(request)
        return true
    }
}
