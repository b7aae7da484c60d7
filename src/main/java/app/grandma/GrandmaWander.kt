/*
 * Walks grandma between random spots from a fixed list and sends her home through the house door
 * once she has run longer than 60.
 */
package app.grandma

import animal.move.DisappearAction
import animal.move.OpenDoorAction
import animal.move.WalkToSpotAction
import house.HouseDoor
import ixritix.IxriTix
import kotlin.random.Random

class GrandmaWander(actor: IxriTix) : GrandmaScript("grandma_wander", actor) {
    /**
     * Eight spot indices. Each step picks one at random, so the same spot can come up twice in a
     * row.
     */
    private val wanderSpots = arrayOf(15, 11, 34, 8, 5, 1, 18, 9)

    /**
     * She either spawns or enters from spot 1, and always heads to spot 8 before the parent start
     * runs.
     */
    override fun doStart() {
        if (canSpawn(1)) {
            spawn()
        } else {
            enterFrom(1)
        }
        addAction(WalkToSpotAction(8))
        super.doStart()
    }

    override fun doNextAction() {
        // The run-time check happens on every step, so the exit is queued at the first step after
        // the limit.
        if (getRunTime() > 60f) {
            addAction(WalkToSpotAction(2))
            addAction(OpenDoorAction())
            addAction(HouseDoor.Enter())
            addAction(DisappearAction())
            return
        }
        addAction(WalkToSpotAction(wanderSpots.random(Random)))
    }

    companion object
}
