package village.life

import landscape.Landscape
import village.Location

/**
 * The village landscape: the host landscape with the village's life part (its actors, props and
 * scene map) in it. Its assets are in the "village" folder.
 */
open class VillageLandscape : Landscape("village") {
    val villageLife = VillageLifePart(this, "life")

    /** The village faces east; the west side would give the villagers their american outfits. */
    val heading = Heading(Heading.Cardinal.EAST)

    private val location = Location(if (heading.cardinal == Heading.Cardinal.WEST) Location.Side.WEST else Location.Side.EAST)

    fun getVillageState(): VillageLifePart = villageLife

    fun getLocation(): Location = location

    companion object {
        /** The world z of the house front. */
        fun getHouseZ(): Float = 760f
    }
}
