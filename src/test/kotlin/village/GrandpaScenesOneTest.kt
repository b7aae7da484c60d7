/*
 * Checks that grandpa's scenes start, play their expected clips and finish, through a
 * VillageFixture. scene marks the log and runs a start lambda, which may itself tick and assert
 * mid-scene. It then steps the clock in 33 ms frames until the scene's finished line appears or ms
 * runs out. It returns the lines from the mark up to, but not including, that line. g builds a
 * grandpa track 0 line and has asserts each text appears somewhere in a line list, so most tests
 * read as scene(...) { trigger }.has(clips).
 */
package village

import geom.Vector2
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scene.Viewport
import village.grandpa.GrandpaSingleActionScene
import village.grandpa.PanScript
import village.grandpa.SnowmanActivity
import village.grandpa.TestbedScene

class GrandpaScenesOneTest {
    private val VillageFixture.grandpa get() = host.life.grandpa
    private val VillageFixture.map get() = host.life.sceneMap

    /**
     * Uses contains, so a partial text such as "patty_cake/" matches any clip under it.
     */
    private fun VillageFixture.after(mark: Int, text: String) = lines.drop(mark).any { it.contains(text) }

    /** Runs [start], then the clock until grandpa's [scene] has finished; the log lines of the scene. */
    private fun VillageFixture.scene(scene: String, ms: Long = 120000, start: () -> Unit): List<String> {
        val mark = lines.size
        start()
        assertTrue(after(mark, "grandpa: $scene started"), "$scene started")
        var t = 0L
        // With ms = 0 there is no tick, so the finished line must already be logged by the time
        // start returns.
        while (t < ms && !after(mark, "grandpa: $scene finished")) tick(33).also { t += 33 }
        assertTrue(after(mark, "grandpa: $scene finished"), "$scene finished")
        // takeWhile stops at the finished line, leaving it and everything after it out.
        return lines.drop(mark).takeWhile { !it.contains("grandpa: $scene finished") }
    }

    private fun g(anim: String) = "grandpa: track 0 $anim"

    private fun List<String>.has(vararg texts: String) = texts.forEach { t -> assertTrue(any { it.contains(t) }, t) }

    @Test
    fun sleighRidesTheSledToTheFarNodeAndItsOffset() = VillageFixture(quiet = true).use { v -> // the sled prop loads now
        v.host.landscape.setSeason("winter")
        val lines = v.scene("SleddingScene") {
            assertTrue(v.event("sleigh"))
            // He starts 35 beyond an edge of the viewport, on either side since the absolute x is
            // compared, within 1.
            assertEquals(Viewport.rightX + 35f, kotlin.math.abs(v.grandpa.worldX), 1f, "from just off the screen")
            // He pulls the sled prop on his "sled" slot, not the village pig.
            val sled = v.host.life.container.getChildByName("scene_prop") as ixritix.IxriTix
            assertSame(sled.spineObject, v.grandpa.spineObject.getSkeletonInSlot("sled"))
        }
        // After the scene the sled slot is emptied.
        assertNull(v.grandpa.spineObject.getSkeletonInSlot("sled"))
        lines.has(g("sled/walk"), "scene_prop: track 0 sled/wave")
        // No plain walk clips, and he ends 100 beyond spot 22 or 100 short of spot 24.
        assertFalse(lines.any { it.contains(g("walk/")) }, "$lines")
        assertTrue(v.grandpa.worldX in listOf(v.map.getSpot(22).x + 100f, v.map.getSpot(24).x - 100f))
    }

    @Test
    fun snowmanIsBuiltStampedAndKeptSoASecondRunEndsAtOnce() = VillageFixture().use { v ->
        v.host.landscape.setSeason("winter")
        v.scene("SnowmanActivity") {
            assertTrue(v.event("snowman"))
            // The snowman shows only once he starts building it, where he stands.
            val built = v.host.life.container.getChildByName("snowman_spn") as ixritix.IxriTix
            var t = 0
            // Up to 900 frames, with the snowman required hidden in each one until part_1 plays;
            // it must then be within 20 of grandpa in x.
            while (!v.logged(g("snowman/part_1")) && t++ < 900) {
                assertFalse(built.isVisible)
                v.tick(33)
            }
            assertEquals(built.worldX, v.grandpa.worldX, 20f)
        }.has(
            g("snowman/part_3"), "snowman_spn: track 0 part_3",
            "snowman_spn: track 1 eye/blink"
        )
        val snowman = v.host.life.snowman!!
        assertTrue(v.grandpa.landscape.storage.getTimestamp("snowman_build_timestamp") > 0L)
        // A second run with a zero limit must finish without building, keeping the same undisposed
        // snowman.
        val second = v.scene("SnowmanActivity", 0) { assertTrue(v.event("snowman")) }
        assertFalse(second.any { it.contains("snowman/part") })
        assertTrue(v.host.life.snowman === snowman && !snowman.isDisposed)
    }

    @Test
    fun startModesWalkOutPlaceOrRebuild() = VillageFixture().use { v ->
        v.host.landscape.setSeason("winter")
        // The start mode is set through setDelay: 0 walks out of the house, 2 rebuilds, and 1
        // places him 100 right of spot 8 with no home_out.
        fun run(mode: Int) = v.scene("SnowmanActivity") {
            v.grandpa.startScript(SnowmanActivity(v.grandpa).apply { setDelay(mode) })
            if (mode == 1) assertEquals(v.map.getSpot(8).x + 100f, v.grandpa.worldX)
        }
        run(0).has(g("home_out"), "snowman_spn: track 0 part_3")
        val first = v.host.life.snowman!!
        run(2).has("snowman_spn: track 0 part_1")
        // Rebuilding disposes the previous snowman and replaces it; the built actor is disposed by
        // hand before mode 1.
        assertTrue(first.isDisposed && v.host.life.snowman !== first)
        (v.host.life.container.getChildByName("snowman_spn") as ixritix.IxriTix).dispose()
        val placed = run(1)
        placed.has("snowman_spn: track 0 part_3")
        assertFalse(placed.any { it.contains("home_out") })
    }

    @Test
    fun sunbatheLiesInANakedSkinForTwoMinutesThenGoesIn() = VillageFixture().use { v ->
        v.host.landscape.setSeason("summer")
        v.scene("SunbatheScene", 40000) {
            assertTrue(v.event("sunbathe"))
            assertTrue(v.grandpa.skin!!.startsWith("naked_"))
            assertEquals(v.grandpa.skin, v.grandpa.spineObject.skeleton.skin)
            // The 100 s tick inside the lambda runs before the scene's 40 s limit starts counting.
            v.tick(100000)
            assertTrue(v.grandpa.script is village.grandpa.SunbatheScene, "still lying after 100 s")
        }.has(g("sunbathe/start"), g("sunbathe/end"), g("home_in"))
    }

    @Test
    fun rainEndsSunbathingAndMakesTheShamanJumpForJoy() = VillageFixture().use { v ->
        v.host.landscape.setSeason("summer")
        v.scene("SunbatheScene", 30000) {
            v.event("sunbathe")
            v.tick(10000)
            // Rain arriving 10 s into sunbathing ends the scene.
            v.host.landscape.setRain(true)
        }.has(g("sunbathe/end"))
        v.scene("ShamanScene") {
            v.event("tamburin")
            v.tick(1500)
            // Walk state stage is 0 while dancing dry, and a fresh start of rain raises it to 1.
            assertEquals(0, v.grandpa.getWalkState().stage)
            v.host.landscape.setRain(false)
            v.host.landscape.setRain(true)
            assertEquals(1, v.grandpa.getWalkState().stage, "joy +0.5")
        }.has(g("schaman/finish"), g("joy/joy_jump"))
    }

    @Test
    fun tamburinDancesWithTheDrumAndWindsDown() = VillageFixture().use { v ->
        val lines = v.scene("ShamanScene") { assertTrue(v.event("tamburin")) }
        lines.has("buben: track 0 animation", g("schaman/start"), g("schaman/dance"))
        // Without rain the dance plays no joy jump.
        assertFalse(lines.any { it.contains("joy/joy_jump") })
    }

    @Test
    fun pattyCakeAndSnowballStartGrandmasSideAndEnd() = VillageFixture().use { v ->
        v.scene("PattyCakeActivity", 180000) { assertTrue(v.event("patty_cake")) }
            .has("grandma: GrandmaPattyCake started", g("patty_cake/"))
        v.host.landscape.setSeason("winter")
        v.scene("PattySnowball", 180000) { assertTrue(v.event("snowball")) }
            .has("grandma: GrandmaSnowball started", g("play_snowballs/"))
    }

    @Test
    fun pigChaseRunsThePigAheadWithSquealsAndTakesItAway() = VillageFixture().use { v ->
        val pig = v.host.life.pig
        v.scene("PigPursuitActivity") {
            assertTrue(v.event("pig_chase"))
            // The chase starts 240 beyond an edge of the screen and runs across: still on 5 s later.
            assertEquals(Viewport.rightX + 240f, kotlin.math.abs(v.grandpa.worldX), 1f)
            v.tick(500)
            assertEquals(200f, kotlin.math.abs(pig.worldX - v.grandpa.worldX), 30f)
            assertEquals(v.grandpa.direction, pig.direction)
            assertEquals("run/default", v.grandpa.spineObject.state.getCurrent(0)?.animationName)
            v.tick(4500)
            assertTrue(v.grandpa.script is village.grandpa.PigPursuitActivity)
        }.has("pig: track 0 run", "sound: pig")
        // Once the chase has finished the pig is off stage.
        assertFalse(pig.isOnStage)
    }

    @Test
    fun turnsWalksAroundTheHouseOverAndOverUntilAnotherEvent() = VillageFixture().use { v ->
        val mark = v.lines.size
        assertTrue(v.event("turns"))
        v.tick(30000)
        // At least two corner walk clips in 30 s; a kite event then cancels the walk.
        assertTrue(v.lines.drop(mark).count { it.contains(g("walk/0_to_from45")) } >= 2)
        assertTrue(v.event("kite"))
        assertTrue(v.after(mark, "grandpa: WalkAroundHouseScene cancelled"))
    }

    @Test
    fun testGrandpaAndKey35StandAtLocationTwoWithTheFirewood() = VillageFixture().use { v ->
        for (start in listOf({ v.event("test_grandpa") }, { v.host.command("key 35") })) {
            val mark = v.lines.size
            start()
            v.tick(20000)
            assertTrue(v.after(mark, "grandpa: TestbedScene started") && v.after(mark, "firewood: track 0 animation"))
            assertFalse(v.after(mark, "TestbedScene finished"))
            assertEquals(v.map.getSpot(2).x, v.grandpa.worldX)
        }
    }

    @Test
    fun doorScenesPlayAtTheDoorAndHideGrandpaAgain() = VillageFixture().use { v ->
        val doorActor = v.host.life.doorController.attachedActor()!!
        // Scene index mapped to the door clip it must play.
        for ((i, door) in mapOf(0 to "shake one's fist", 3 to "go out with a gun", 4 to "peep_out", 5 to "peep_out_candle")) {
            v.scene("GrandpaSingleActionScene") {
                v.grandpa.startScript(GrandpaSingleActionScene(v.grandpa, i))
                v.tick(100)
                // 100 ms in he stands 100 left of the door; once finished he is at the door's
                // position and hidden.
                assertEquals(doorActor.worldX - 100f, v.grandpa.worldX, "he plays 100 left of the door")
            }.has(g("mini_scene/"), "door_spn: track 0 $door")
            assertEquals(Pair(doorActor.worldX, doorActor.worldZ), Pair(v.grandpa.worldX, v.grandpa.worldZ))
            assertFalse(v.grandpa.isVisible)
        }
    }

    @Test
    fun feedingTheChickensFeedsTwiceAndGoesBackIn() = VillageFixture().use { v ->
        v.host.landscape.setSeason("summer")
        val lines = v.scene("GrandpaSingleActionScene") { v.grandpa.startScript(GrandpaSingleActionScene(v.grandpa, 1)) }
        // Index 1 plays feed_chicken twice and ends within 5 of the door, with every flock entry
        // at action id 25.
        assertEquals(2, lines.count { it.contains(g("feed_chicken")) })
        lines.has(g("home_out"), g("home_in"))
        assertEquals(v.host.life.doorController.attachedActor()!!.worldX, v.grandpa.worldX, 5f, "in at the door")
        var fed = 0
        v.host.life.chickenFlock.forEachEntry { assertEquals(25, it.getActionId()); fed++ }
        assertTrue(fed > 0 && !v.grandpa.isVisible)
    }

    @Test
    fun singleAnimationPlaysTheNamedAnimationAndEnds() = VillageFixture().use { v ->
        v.scene("GrandpaSingleAnimationScene") {
            // Starts a single-animation scene directly; grandpa must be visible as soon as it
            // starts.
            v.grandpa.playAnimation("sleigh/idle", 1)
            assertTrue(v.grandpa.isVisible, "shown as it starts")
        }.has(g("sleigh/idle"))
    }

    @Test
    fun goingHomeWithStartTypeTwoPlaysThePropDoorSceneWithASqueal() = VillageFixture().use { v ->
        v.event("test_grandpa")
        v.tick(1000)
        val prop = v.host.life.container.children.first { it.name == "scene_prop" }
        val mark = v.lines.size
        (v.grandpa.script as TestbedScene).playHomeIn(false)
        assertTrue(prop.isVisible && v.after(mark, "scene_prop: track 0 scene/open_door"))
        assertTrue(v.after(mark, g("home_in_with_prop")) && v.after(mark, "door_spn: track 0 open_scene_pig2"))
        v.tick(3500)
        // No pig sound within 3.5 s; by 9.5 s it has played and the prop is hidden.
        assertFalse(v.after(mark, "sound: pig"))
        v.tick(6000)
        assertTrue(v.after(mark, "sound: pig") && !prop.isVisible)
    }

    @Test
    fun panScriptPutsGrandmaAtTheDoorWithThePanAfterItsDelay() = VillageFixture().use { v ->
        val grandma = v.host.life.grandma
        val mark = v.lines.size
        // Nothing by 3 s and the pan clip by 6 s; she ends at (15, 21), 5 and 1 more than the
        // vector in x and z.
        grandma.runScript(PanScript(Vector2(10f, 20f), grandma))
        v.tick(3000)
        assertFalse(v.after(mark, "grandma: track 0 door_open/pan"))
        v.tick(3000)
        assertTrue(v.after(mark, "grandma: track 0 door_open/pan"))
        assertEquals(Pair(15f, 21f), Pair(grandma.worldX, grandma.worldZ))
    }
}
