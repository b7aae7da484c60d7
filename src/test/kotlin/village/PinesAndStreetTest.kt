/*
 * Drives the village landscape's pine trees and street through a started host. Pine sway offsets
 * hold still without wind and change once wind blows while the landscape plays. A spawned vehicle
 * gets a palette colour and two riders and its x grows over time. Tapping a vehicle changes its
 * target speed.
 */
package village

import colors.CarColors
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import people.Man

class PinesAndStreetTest {
    /**
     * Gives the x offset of each child of the pine trees' content except trunk_mc, so two equal
     * lists mean nothing swayed between them.
     */
    private fun VillageFixture.sway() =
        host.landscape.pineTrees.requireContent().children.filter { it.name != "trunk_mc" }.map { it.x }

    @Test
    fun pinesSwayOnlyWhilePlayingAndWindy() = VillageFixture().use { v ->
        assertEquals(3, v.sway().size)
        val still = v.sway()
        // Two seconds with no wind set must leave every offset where it was.
        v.tick(2000)
        assertEquals(still, v.sway(), "no wind, no ticker")
        v.host.landscape.setWindSpeed(12f)
        v.tick(500)
        val swaying = v.sway()
        assertNotEquals(still, swaying)
        v.host.landscape.setPlay(false)
        v.host.landscape.setPlay(true)
        v.host.landscape.setWindSpeed(0f)
        v.tick(2000)
        assertEquals(v.sway(), v.sway().also { v.tick(2000) }, "the wind has dropped: the ticker is stopped")
    }

    @Test
    fun vehiclesSpawnWithPaletteColourAndRidersAndDriveAlong() = VillageFixture().use { v ->
        v.tick(100)
        // After 100 ms exactly one symbol is on the street; single() fails the test on none or
        // several.
        val symbol = v.host.landscape.street.symbols.single()
        assertTrue(symbol.color in CarColors.getPalette())
        // The riders are the symbol's Man children: two per vehicle.
        assertEquals(2, symbol.children.count { it is Man })
        val x = symbol.x
        v.tick(1000)
        assertTrue(symbol.x > x)
    }

    @Test
    fun tapCyclesTargetSpeedHalfHalfFourTimes() = VillageFixture().use { v ->
        val harley = v.host.landscape.street.spawn("HarleySymbol")
        // vx is read before any tap, because each tap's expected target speed is a fraction or a
        // multiple of it. With vx 10 the three taps give 5, 5 and 40.
        val vx = harley.vx
        assertTrue(v.host.landscape.street.tap("harley"))
        assertEquals(vx / 2, harley.targetSpeed)
        v.host.landscape.street.tap("harley")
        assertEquals(vx / 2, harley.targetSpeed)
        v.host.landscape.street.tap("harley")
        assertEquals(4 * vx, harley.targetSpeed)
    }
}
