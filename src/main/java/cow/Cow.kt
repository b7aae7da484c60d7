package cow

import ixritix.IxriTix
import landscape.LandscapeView
import util.Angles
import kotlin.random.Random

/**
 * The village cow. It lives in the shed: now and then it comes out to graze on the pasture and
 * goes back in, out of sight; grandma's milking puts it into milking mode (2) until the milking
 * ends.
 */
class Cow(view: LandscapeView) : IxriTix(view) {
    init {
        name = "cow"
        assetName = "cow"
        assetSource = "cow"
        skinNames = arrayOf("cow.skel")
        idleAnimation = "idle/default"
        facing = Angles.RIGHT
        walkStep = 40f
        turnSpeed = 30f
        stopSpeed = 15f
        standDistance = 30f
    }

    fun doWhenLoaded(block: () -> Unit) {
        runWhenLoaded { block() }
    }

    /** 0 grazes on the pasture, 1 grazes where the cow stands, 2 stands still to be milked. */
    fun setMode(mode: Int) {
        runScript(GrazeTask(this, mode))
    }

    fun runTest() {
        runScript(GrazeTask(this, 1))
    }

    /** A cow in the shed comes out to the pasture; one outside grazes there or where it stands. */
    fun runRandom() {
        if (isDisposed) return
        runScript(GrazeTask(this, if (isVisible) Random.nextInt(2) else 0))
    }

    fun start() {
        scheduleTiming()
    }

    override fun onTick(deltaSeconds: Float) {
        // A script still running keeps the animal busy until the next turn.
        if (script?.isRunning == true) scheduleTiming() else runRandom()
    }
}
