package app.grandma

import animal.move.DisappearAction
import animal.move.OpenDoorAction
import animal.move.WalkToSpotAction
import house.HouseDoor
import ixritix.IxriTix

/**
 * Grandma takes the cat's milk bowl out to the porch, filled ("take_out"), or takes it in
 * ("take_in"), and goes back into the house.
 */
class GrandmaSequence(private val sequence: String, actor: IxriTix) : GrandmaScript("grandma_$sequence", actor) {
    override fun doStart() {
        if (canSpawn(1)) {
            spawn()
        } else {
            enterFrom(1)
        }
        addAction(WalkToSpotAction(BOWL_SPOT))
        addAnimation(if (sequence == "take_out") "milk_bowl/put" else "milk_bowl/take")
        addCallback {
            val bowl = villageLife.hotspots
            if (sequence == "take_out") bowl.show() else bowl.dispose()
        }
        addAction(OpenDoorAction())
        addAction(HouseDoor.Enter())
        addAction(DisappearAction())
    }

    companion object {
        private const val BOWL_SPOT = 2
    }
}
