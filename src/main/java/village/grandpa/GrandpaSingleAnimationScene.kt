/*
 * Plays one Spine animation given by the caller, then makes the actor visible and stops its
 * movement. For "sleigh/idle" only, the head looks randomly forward, and two head animations run
 * at a random speed.
 */
package village.grandpa

import character.HeadController
import names.SlotNames
import random.RandomNumbers
import animal.move.PlaySpineAction
import ixritix.IxriTix

class GrandpaSingleAnimationScene(actor: IxriTix, private val animation: String) : GrandpaBaseScene(
    "grandpa_single_animation",
    actor
) {

    /**
     * The speed is a random value from 7 to 14 for the second head animation or "head", and 1 for
     * any other.
     */
    override fun getHeadSpeed(headAnim: String): Float {
        return if (animation == animations[0]) {
            if (headAnim == SlotNames.getHeadAnimations()[1] || headAnim == "head") RandomNumbers.range(
                7f,
                14f
            ) else 1f
        } else {
            super.getHeadSpeed(headAnim)
        }
    }

    override fun buildScript() {
        addCommand(PlaySpineAction(animation, false, true))
        if (animation == animations[0]) {
            getHead().look(HeadController.LookMode.RANDOM_FORWARD)
        }
        stopMoving()
        actorView.setVisible(true)
        super.buildScript()
    }

    private val animations = arrayOf("sleigh/idle")

    companion object {

    }
}
