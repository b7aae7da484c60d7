/*
 * Places the cat, visible, 100 units below map point 23 in x and 300 above it in depth, facing
 * direction 1. Each update then plays the profile yawn clip on repeat.
 */
package cat.behavior

import animal.move.PlaySpineAction
import ixritix.IxriTix

class YawningScript(actor: IxriTix) : CatScript(actor) {
    init {
        setFlipEnabled(true)
    }

    override fun onEnter() {
        resetAnimation()
        val point = map.getPoint(23).position
        actor.worldX = point.toArray()[0] - 100f
        actor.worldZ = point.toArray()[1] + 300f
        actor.direction = 1
        setFacing(actor.direction)
        actor.visible = true
    }

    override fun onUpdate() {
        playAction(PlaySpineAction("idle/yawns_in_profile", repeat = true))
    }
}
