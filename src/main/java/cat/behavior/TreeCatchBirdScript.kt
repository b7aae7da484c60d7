/*
 * Places the cat, visible, 120 units below tree point 8 in x and at its depth, facing direction 2.
 * It then starts the tree bird-catch clip partway in; updates do nothing, so the clip plays out on
 * its own.
 */
package cat.behavior

import ixritix.AnimationEvent
import ixritix.IxriTix

class TreeCatchBirdScript(actor: IxriTix) : CatScript(actor) {
    init {
        setFlipEnabled(true)
    }

    override fun onEnter() {
        resetAnimation()
        val treePoint = map.getPoint(8).position
        actor.worldX = treePoint.toArray()[0] - 120f
        actor.worldZ = treePoint.toArray()[1]
        actor.direction = 2
        setFacing(2)
        actor.visible = true
        val entry = checkNotNull(animationState.setAnimation(0, AnimationEvent("scene/tree/up_catch_bird", false, false)))
        // Skip ahead to frame 120 at 30 fps
        entry.trackTime = 120 / 30f
    }

    override fun onUpdate() {
    }
}
