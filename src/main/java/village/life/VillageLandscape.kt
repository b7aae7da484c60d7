package village.life

import landscape.Landscape
import people.Man
import street.StreetLife
import village.Location
import village.trees.PineTrees
import village.vehicles.HarleySymbol
import village.vehicles.VespaSymbol
import village.vehicles.VehicleSymbol

/**
 * The village landscape: the host landscape with the village's life part (its actors, props and
 * scene map) in it. Its assets are in the "village" folder.
 */
open class VillageLandscape : Landscape("village") {
    val villageLife = VillageLifePart(this, "life")
    val pineTrees = PineTrees().also { addPart(it) }

    /** The road, with the Harley and the Vespa registered by symbol name, each with a driver and a passenger. */
    val street = StreetLife().also {
        it.register("HarleySymbol") { s -> seat(HarleySymbol(s)) }
        it.register("VespaSymbol") { s -> seat(VespaSymbol(s)) }
        stage.addChild(it)
    }

    private fun seat(symbol: VehicleSymbol): VehicleSymbol {
        symbol.setDriverMan(Man("driver"))
        symbol.setPassengerMan(Man("passenger"))
        return symbol
    }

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
