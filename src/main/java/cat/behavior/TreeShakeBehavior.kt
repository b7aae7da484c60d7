package cat.behavior

import ixritix.IxriTix

/** The cat at the tree shakes it once and goes on. */
class TreeShakeBehavior(actor: IxriTix) : CatScript(actor) {
    override fun onEnter() {
        addAnimation("scene/tree/shake")
    }
}
