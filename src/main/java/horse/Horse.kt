package horse

import ixritix.IxriTix
import landscape.LandscapeView
import kotlin.random.Random

/**
 * The village horse. Now and then it crosses the scene in one of its scenarios (walking, pulling
 * the cart, the sleigh in winter) unless it is busy; grandpa reserves it through setBusy.
 */
class Horse(view: LandscapeView) : IxriTix(view) {
    private var busy = false

    init {
        name = "horse"
        assetName = "horse"
        assetSource = "horse"
        skinNames = arrayOf("horse.skel")
        idleAnimation = "idle/default"
        facing = 2
        walkStep = 60f
        turnSpeed = 30f
        stopSpeed = 15f
        standDistance = 40f
    }

    fun isBusy(): Boolean = busy

    fun setBusy(value: Boolean) {
        busy = value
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

    override fun onTick(deltaSeconds: Float) {
        if (busy) {
            scheduleTiming()
            return
        }
        runScenario(listOf(0, 1, 6)[Random.nextInt(3)], false)
    }

    override fun doScriptFinish() {
        busy = false
        val current = script ?: return
        if (!current.isCancelled) scheduleTiming()
    }
}
