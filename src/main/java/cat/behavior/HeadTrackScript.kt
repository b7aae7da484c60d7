package cat.behavior

import ixritix.IxriTix
import village.life.WalkScript

/** A walk with the head-track clip, the sibling of TailTrackWalkScript. */
class HeadTrackScript(actor: IxriTix) : WalkScript(actor) {
    override fun onEnter() {
        walkSpeed = 0.8f
    }

    override fun onUpdate() {
        playAnimation("walk/tracks/head")
    }
}
