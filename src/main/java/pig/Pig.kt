package pig

import ixritix.IxriTix
import landscape.LandscapeView
import util.Angles

/**
 * The pig. It stays in its sty, out of sight, until one of grandpa's scenes (the pig chase, the
 * sledding) brings it out.
 */
class Pig(view: LandscapeView) : IxriTix(view) {
    init {
        name = "pig"
        assetName = "pig"
        assetSource = "pig"
        skinNames = arrayOf("pig.skel")
        idleAnimation = "idle"
        facing = Angles.RIGHT
        walkStep = 80f
    }

    fun whenSkeletonLoaded(block: () -> Unit) {
        runWhenLoaded { block() }
    }

    fun start() {
        setVisible(false)
    }

    /** Loaded, the animal stays out of sight until a script brings it on. */
    override fun onActivated() {
        setVisible(false)
    }
}
