package tractor

import dog.WalkToAction
import ixritix.IxriTix
import landscape.LandscapeView
import util.Angles
import village.life.Actor
import village.life.VillageLandscape
import kotlin.random.Random

/**
 * The tractor driving along the road now and then. runDrive(1) drives left to right, any other
 * direction right to left; it is hidden while off the road.
 */
class Tractor(view: LandscapeView) : IxriTix(view) {
    init {
        name = "tractor"
        assetName = "tractor"
        assetSource = "tractor"
        skinNames = arrayOf("tractor.skel")
        idleAnimation = "drive"
        facing = Angles.RIGHT
        walkStep = 120f
    }

    fun runDrive(direction: Int) {
        if (isDisposed) return
        runScript(Drive(this, direction))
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
        if (script?.isRunning == true) scheduleTiming() else runDrive(1 + Random.nextInt(2))
    }

    /** One drive along the road, from beyond one end to beyond the other. */
    private class Drive(private val tractor: Tractor, private val dir: Int) : Actor("tractor_drive", tractor) {
        override fun onStart() {
            val spots = (tractor.landscape as VillageLandscape).villageLife.sceneMap
            val left = spots.getSpot(28)
            val right = spots.getSpot(27)
            val (from, to) = if (dir == 1) Pair(left.x - EDGE, right.x + EDGE) else Pair(right.x + EDGE, left.x - EDGE)
            tractor.worldX = from
            tractor.worldZ = left.z
            tractor.setVisible(true)
            addCommand(WalkToAction(to, left.z, "drive"))
            addCallback { tractor.setVisible(false) }
            finish()
        }
    }

    companion object {
        private const val EDGE = 300f
    }
}
