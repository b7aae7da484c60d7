package cat.behavior

import ixritix.IxriTix
import spot.Spot

/** The cat at the tree shakes it once and goes on. */
class TreeShakeBehavior(actor: IxriTix) : CatScript(actor) {
    override fun onEnter() {
        cat.setSpotType(Spot.Type.TREE)
        addAnimation("scene/tree/shake")
    }

    override fun onExit() {
        cat.setSpotType(Spot.Type.GROUND)
    }
}
