package horse

import ixritix.IxriTix
import landscape.LandscapeView
import util.Angles
import kotlin.random.Random

/**
 * The village horse. Now and then it crosses the scene in one of its scenarios (walking, pulling
 * the cart, the sleigh in winter) unless it is busy; grandpa sends an idle horse on its way
 * through setBusy.
 */
class Horse(view: LandscapeView) : IxriTix(view) {
    private var busy = false

    init {
        name = "horse"
        assetName = "horse"
        assetSource = "horse"
        skinNames = arrayOf("horse.skel")
        idleAnimation = "idle/default"
        facing = Angles.RIGHT
        walkStep = 60f
        turnSpeed = 30f
        stopSpeed = 15f
        standDistance = 40f
    }

    fun isBusy(): Boolean = busy

    /** Grandpa sending an idle horse on its way: it walks one of its scenarios, busy until the end. */
    fun setBusy(value: Boolean) {
        if (value && !busy) runScenario(WALKS[Random.nextInt(WALKS.size)], false) else busy = value
    }

    /**
     * Runs a scenario (see WalkTask). Unless forced, a busy horse is left alone. The horse is
     * busy until the scenario ends.
     */
    fun runScenario(scenario: Int, force: Boolean) {
        if (isDisposed || (busy && !force)) return
        busy = true
        runScript(WalkTask(this, scenario))
    }

    fun runTest() {
        runScenario(0, true)
    }

    fun start() {
        setVisible(false)
        scheduleTiming()
    }

    /** Loaded, the animal stays out of sight until a script brings it on. */
    override fun onActivated() {
        setVisible(false)
    }

    override fun onTick(deltaSeconds: Float) {
        if (busy) {
            scheduleTiming()
            return
        }
        runScenario(WALKS[Random.nextInt(WALKS.size)], false)
    }

    override fun doScriptFinish() {
        busy = false
        super.doScriptFinish()
    }

    companion object {
        /** The scenarios the horse walks by itself: the front path both ways and the back path. */
        private val WALKS = listOf(0, 1, 6)
    }
}
