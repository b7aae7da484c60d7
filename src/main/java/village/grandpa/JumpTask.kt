package village.grandpa

import animal.move.PlaySpineAction
import ixritix.IxriTix

/**
 * Grandpa jumps where he stands (after the ski run he jumps for joy): the action animation,
 * "jump" unless set otherwise, and the scene ends.
 */
class JumpTask(actor: IxriTix) : GrandpaBaseScene("grandpa_jump", actor) {
    private var action = "jump"

    fun setAction(name: String) {
        action = name
    }

    override fun onEnter() {
        actor.setVisible(true)
        addCommand(PlaySpineAction(action))
    }
}
