/*
 * Runs grandma's snowball scene: she is brought to a fixed point at spot 1 and idles there while
 * the village grandma keeps the "snowball" activity. doStart either spawns her in place with the
 * activity set, or walks her in with it pending. Each doNextAction call checks the village
 * grandma's activity. When it is gone, she jumps to spot 2 and leaves through the house door.
 */
package app.grandma

import animal.move.DisappearAction
import animal.move.JumpMoveAction
import animal.move.OpenDoorAction
import animal.move.WalkToSpotAction
import geom.Vector2
import house.HouseDoor
import ixritix.IxriTix

class GrandmaSnowball(actor: IxriTix) : GrandmaScript("grandma_snowball", actor) {
    /**
     * Spot index where the snowball game takes place.
     */
    private val spotIndex = 1
    /**
     * Offset from the spot's position. It is used both for the spawn placement and for the walk-in
     * target, so both ways end at the same point.
     */
    private val snowballPosition = Vector2(83f, 50f)
    private val playSpot = 1
    /**
     * What she throws at besides grandpa.
     */
    private var target: IxriTix? = null

    fun setTarget(target: IxriTix) {
        this.target = target
    }

    private fun throwSnowball() {
        // The walk-in path: she enters from playSpot and walks to the exact offset, stopping at
        // the end.
        enterFrom(playSpot)

        val moveAction = WalkToSpotAction(spotIndex, snowballPosition)
        moveAction.setExactPosition(true)
        moveAction.setStopAtEnd(true)
        addAction(moveAction)
    }

    override fun isInterruptible(baseAnim: String): Boolean {
        // Both snowball and idle animations are shielded from interruption, so the idle between
        // throws is kept too.
        return if (baseAnim.startsWith("play_snowballs") || baseAnim.startsWith("idle")) {
            false
        } else super.isInterruptible(baseAnim)
    }

    override fun doStart() {
        // Spawning places her directly and sets the activity. Otherwise the activity is left
        // pending and she walks in.
        if (canSpawn(1)) {
            spawn()
            getActor().setWorldPositionXZ(getSpots().getSpot(spotIndex).getPosition().add(snowballPosition))
            setEntrance(playSpot)
            getGrandmaActor().setActivity("snowball")
        } else {
            getGrandmaActor().setPendingActivity("snowball")
            throwSnowball()
        }
    }

    override fun doNextAction() {
        // Activity is read from the village's grandma, not from this script's actor.
        val grandma = getVillage().getGrandma()
        // Once "snowball" is gone, the exit is queued: jump to spot 2, open the door, enter the
        // house and disappear.
        if (!grandma.isActivity("snowball")) {
            addAction(JumpMoveAction(2, JumpMoveAction.Mode.MOVE))
            addAction(OpenDoorAction())
            addAction(HouseDoor.Enter())
            addAction(DisappearAction())
            return
        }
        // She idles only while the current activity is exactly "snowball". Otherwise no action is
        // added for this step.
        if (grandma.getCurrentActivity() == "snowball") playAnim("idle/0")
    }

    companion object
}
