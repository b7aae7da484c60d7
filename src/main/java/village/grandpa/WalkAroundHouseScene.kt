/*
 * Runs a repeating walk of the grandpa around the house. From location 34 he turns and moves to
 * 45, walks to a point past it, and then goes to 14, 15 and 10, with spine speed 10 and no
 * inertia.
 */
package village.grandpa

import animal.move.JumpMoveAction
import character.WalkActions
import ixritix.IxriTix

class WalkAroundHouseScene(actor: IxriTix) : GrandpaBaseScene("grandpa_walk_around_house", actor) {
    companion object {
    }

    init {
        getSpinePlayer().setSpeed(10.0f);
        getMovement().setInertiaMode(IxriTix.InertiaMode.NO_INERTIA);
        setRepeating(true);
    }

    override fun onEnter() {
        teleportTo(34);
        addAction(WalkActions.Turn(1));
        val mode = JumpMoveAction.Mode.MOVE;
        this.addAction(JumpMoveAction(45, mode));
        // The walk target is the second coordinate of location 45 plus 8; for example, 120 gives
        // 128.
        this.addAction(
            WalkActions.Walk("walk/0_to_from45", "all", getLocations().getLocation(45).getPosition().toArray()[1] + 8.0f)
        );
        this.addAction(JumpMoveAction(14, mode));
        this.addAction(JumpMoveAction(15, mode));
        this.addAction(JumpMoveAction(10, mode));
    }

    /**
     * Empty, so nothing is added when the queue runs out.
     */
    override fun addIdleTasks() {
    }

    override fun setupActor() {
        super.setupActor()
        playUmbrellaAnimation()
    }
}
