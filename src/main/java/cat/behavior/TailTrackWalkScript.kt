/*
 * Walk at speed 0.9 that plays the tail-tracking walk clip on every update.
 */
package cat.behavior

import ixritix.IxriTix
import village.life.WalkScript

class TailTrackWalkScript(actor: IxriTix) : WalkScript(actor) {
    override fun onEnter() {
        walkSpeed = 0.9f
    }

    override fun onUpdate() {
        playAnimation("walk/tracks/tail")
    }
}
