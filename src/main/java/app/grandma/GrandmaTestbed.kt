/*
 * Drives a fixed scripted run for grandma: she always spawns, is put at spot 5, and then a screen
 * move, a stopping walk to spot 0 and a second screen move are queued in that order.
 */
package app.grandma

import animal.move.GoWalkAction
import animal.move.ScreenMoveAction
import geom.Vector2
import ixritix.IxriTix

class GrandmaTestbed(actor: IxriTix) : GrandmaScript("grandma_testbed", actor) {
    /**
     * Start spot 1 and forced spawning are set at construction, before doStart runs.
     */
    init {
        setStartSpot(1)
        setAlwaysSpawn(true)
    }

    fun runTestbed() {
        placeAtSpot(5)
        setEntrance(2)
        addAction(ScreenMoveAction(500))

        // Spot 0 with a zero offset targets the spot's own position.
        val walkAction = GoWalkAction(0, Vector2())
        walkAction.setStop(true)
        addAction(walkAction)

        addAction(ScreenMoveAction(500))
    }

    override fun doStart() {
        spawn()
        runTestbed()
    }

    companion object
}
