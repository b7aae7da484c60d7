/*
 * Tests grandma's scripts, spawn rules, skin taps and milk bowl through a VillageFixture. The
 * helpers read her current script id, count log lines and collect the scripts she started during
 * one action plus a tick. runsAndFinishes drives one event to its finished line, checking that she
 * is visible whenever one of the expected clips plays. drawsOnly sets up the village so a
 * "grandma" event reaches the rule-checked draws. Whether anything started then shows which
 * seasons, hours, temperatures and timestamps allow a script.
 */
package village

import app.grandma.GrandmaMilkCow
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import rs.lib.mp.pixi.RsMotionEvent
import spot.Spot
import time.Clock

class GrandmaTest {
    private val VillageFixture.grandma get() = host.life.grandma

    /**
     * Null when she has no script or it is not a village.life.Actor.
     */
    private val VillageFixture.scriptId get() = (grandma.script as? village.life.Actor)?.id

    private fun VillageFixture.count(text: String) = lines.count { it.contains(text) }

    /** The scripts grandma started from here on, while the clock runs ms. */
    private fun VillageFixture.startedDuring(ms: Long, action: () -> Unit): List<String> {
        // from is taken before the action, so only the lines it and the tick produce are searched.
        val from = lines.size
        action()
        tick(ms)
        return lines.drop(from).filter { it.startsWith("grandma: ") && it.endsWith(" started") }
    }

    /** Bowl out and busy, cat off the tree: the pick goes straight to the rule-checked draws. */
    private fun VillageFixture.drawsOnly() {
        host.life.hotspots.show()
        host.life.hotspots.setOccupied(true)
        host.life.cat.setSpotType(Spot.Type.GROUND)
        host.life.cow.isVisible = true
    }

    private fun VillageFixture.runsAndFinishes(event: String, script: String, vararg clips: String) {
        assertTrue(event(event), event)
        assertTrue(logged("grandma: $script started"), script)
        // Up to 120 one-second ticks; once finished is logged the ticks stop, but each pass still
        // runs the visibility check.
        repeat(120) {
            if (!logged("grandma: $script finished")) tick(1000)
            // She is seen while her clips play (milking too, though she waits hidden for the cow).
            val clip = grandma.spineObject.state.getCurrent(0)?.animationName
            if (grandma.script != null && clip in clips) assertTrue(grandma.isVisible, "$clip seen")
        }
        // Every expected clip must have played on track 0 at some point.
        for (clip in clips) assertTrue(logged("grandma: track 0 $clip"), clip)
        assertTrue(logged("grandma: $script finished"), "$script finished")
    }

    @Test
    fun testGrandmaAndKey41RunTheTestbed() = VillageFixture().use { v ->
        v.runsAndFinishes("test_grandma", "GrandmaTestbed", "walk/stop")
        v.host.command("key 41")
        // key 41 reruns the testbed; two finished lines in all.
        repeat(60) { if (v.count("grandma: GrandmaTestbed finished") < 2) v.tick(1000) }
        assertEquals(2, v.count("grandma: GrandmaTestbed finished"))
    }

    @Test
    fun milkMilksTheCowToTheEnd() = VillageFixture(quiet = true).use { v -> // grandpa calls her to no patty-cake
        v.runsAndFinishes("milk", "GrandmaMilkCow", "milk/start", "milk/milk", "milk/end")
        // At least two milk loops, a milking sound, and a milking stamp from within the last 120
        // s.
        assertTrue(v.count("grandma: track 0 milk/milk") >= 2)
        assertTrue(v.logged("sound: milking_"))
        val stamp = v.host.landscape.info.getTimestamp("cow_milking_timestamp")
        assertTrue(stamp > Clock.currentTimeMillis() - 120000)
    }

    @Test
    fun monaSitsGrandmaOnTheBenchThenStartsTheArtist() = VillageFixture().use { v ->
        v.runsAndFinishes("mona", "BenchActor", "bench/sit", "monalisa/start", "monalisa/reaction")
        assertTrue(v.logged("grandpa: GrandpaArtistScene started"))
    }

    @Test
    fun grandmaCatPlayPlaysWithTheCat() = VillageFixture().use { v ->
        v.runsAndFinishes("grandma_cat_play", "GrandmaPlayCat", "play_cat/start", "play_cat/end")
        // Each round is a play or, one time in five, a fall.
        assertTrue(v.logged("grandma: track 0 play_cat/default") || v.logged("grandma: track 0 play_cat/fall"), "a round")
        assertTrue(v.logged("cat: CatPlayScript finished"))
        // After the cat play her activity is cleared.
        assertNull(v.grandma.activity)
    }

    @Test
    fun grandmaEventPicksAScriptWhichFinishes() = VillageFixture().use { v ->
        val started = v.startedDuring(100) { assertTrue(v.event("grandma")) }
        val name = started.single().removePrefix("grandma: ").removeSuffix(" started")
        repeat(240) { if (!v.logged("grandma: $name finished")) v.tick(1000) }
        assertTrue(v.logged("grandma: $name finished"))
    }

    @Test
    fun leftAloneSheRunsSeveralScriptsByHerself() = VillageFixture().use { v ->
        v.tick(300000)
        assertTrue(v.lines.count { it.startsWith("grandma: ") && it.endsWith(" finished") } >= 2)
    }

    @Test
    fun tapCyclesHerThreeSkinsOfTheSide() = VillageFixture().use { v ->
        val skeleton = v.grandma.spineObject.skeleton
        assertEquals("russian", skeleton.skin)
        // Three taps go russian to swim to winter and back to russian.
        val seen = (1..3).map { v.host.command("tap grandma"); skeleton.skin }
        assertEquals(listOf("swim", "winter", "russian"), seen)
        // With the village not interactive, a tap leaves the skin unchanged.
        v.host.life.isInteractive = false
        v.grandma.tap(RsMotionEvent(0f, 0f))
        assertEquals("russian", skeleton.skin)
    }

    @Test
    fun spawnRulesSeasonHoursAndMissingReadings() = VillageFixture().use { v ->
        val context = v.host.landscape.context
        v.drawsOnly()
        // Cancels whatever started so each pick begins from no script.
        fun pick() = v.startedDuring(100) { v.event("grandma") }.also { v.grandma.script?.cancel() }
        // The bench's seasons are spring to autumn: in winter it is never drawn.
        v.host.command("season winter")
        // Twelve winter picks, none of them the bench.
        repeat(12) { assertFalse(pick().any { it.contains("BenchActor") }) }
        v.host.command("season summer")
        // Both ends of 7..21 (wander, mood) pass; 22 and 6 (cow out: no milking) pass nothing.
        for ((hour, runs) in listOf(21 to true, 22 to false, 7 to true, 6 to false)) {
            v.host.command("hour $hour")
            // 21 and 7 start a script; 22 and 6 start none.
            assertEquals(runs, pick().isNotEmpty(), "hour $hour")
        }
        v.host.command("hour 12")
        context.weather.temperature.setValue(100f)
        // Temperature 100 blocks everything; a null reading lets picks through again; apparent
        // temperature 100 blocks them once more.
        assertTrue(pick().isEmpty(), "too hot")
        context.weather.temperature.setValue(null)
        assertTrue(pick().isNotEmpty(), "no readings, no ranges")
        context.weather.apparent.temperature.setValue(100f)
        assertTrue(pick().isEmpty(), "felt too hot")
    }

    @Test
    fun milkingAfterTwelveHoursWithTheCowAway() = VillageFixture().use { v ->
        v.drawsOnly()
        v.host.command("hour 6") // only milking may run at 6
        val info = v.host.landscape.info
        // An age of exactly 12 h starts nothing, while 1 s more starts milking, so the age must
        // exceed 12 h; the cow is hidden before each pass.
        for ((age, runs) in listOf(12 * 3600000L to false, 12 * 3600000L + 1000 to true)) {
            v.host.life.cow.isVisible = false
            info.setTimestamp("cow_milking_timestamp", Clock.currentTimeMillis() - age)
            assertEquals(runs, v.startedDuring(100) { v.event("grandma") }.isNotEmpty(), "age $age")
        }
        assertTrue(v.grandma.script is GrandmaMilkCow)
        v.grandma.script?.cancel()
        v.host.life.cow.isVisible = true
        // With the cow visible, milking is not drawn and nothing else may run at 6.
        assertTrue(v.startedDuring(100) { v.event("grandma") }.isEmpty(), "the cow is out")
    }

    @Test
    fun bowlIsTakenOutAndTakenIn() = VillageFixture().use { v ->
        val bowl = v.host.life.hotspots
        val info = v.host.landscape.info
        // Cancels her script, shows the bowl with the given amount and occupancy, backdates the
        // take-out stamp by age ms, then fires an event and returns the script id.
        fun pickWith(age: Long, amount: Float, busy: Boolean): String? {
            v.grandma.script?.cancel()
            bowl.show(); bowl.amount = amount; bowl.setOccupied(busy)
            info.setTimestamp("milk_bowl_takeout_timestamp", Clock.currentTimeMillis() - age)
            v.event("grandma")
            return v.scriptId
        }
        // Ticks up to 300 s while cond holds.
        fun tickWhile(cond: () -> Boolean) = repeat(300) { if (cond()) v.tick(1000) }
        v.host.life.cat.setSpotType(Spot.Type.GROUND)
        // Bowl in: one pick in eight takes it out, stamping the time.
        repeat(200) { if (v.scriptId != "grandma_take_out") { v.grandma.script?.cancel(); v.event("grandma") } }
        // No tick has passed since the stamp was written, so it equals the current clock.
        assertEquals(Clock.currentTimeMillis(), info.getTimestamp("milk_bowl_takeout_timestamp"))
        tickWhile { v.scriptId == "grandma_take_out" }
        assertTrue(bowl.isOut())
        // Out past 15 min, or emptied, and the cat not drinking: taken in, the stamp cleared.
        assertNotEquals("grandma_take_in", pickWith(900000L, 1f, false))
        assertNotEquals("grandma_take_in", pickWith(0L, 0f, true))
        assertEquals("grandma_take_in", pickWith(0L, 0f, false))
        assertEquals("grandma_take_in", pickWith(900001L, 1f, false))
        // Taking in resets the stamp to 0.
        assertEquals(0L, info.getTimestamp("milk_bowl_takeout_timestamp"))
        tickWhile { v.scriptId == "grandma_take_in" }
        assertFalse(bowl.isOut())
        // On start the bowl is shown again only if taken out within the last 15 min.
        info.setTimestamp("milk_bowl_takeout_timestamp", Clock.currentTimeMillis() - 900001L)
        // Started with the bowl out 900001 ms ago it stays in; at 900000 ms it is shown.
        v.grandma.start()
        assertFalse(bowl.isOut())
        info.setTimestamp("milk_bowl_takeout_timestamp", Clock.currentTimeMillis() - 900000L)
        v.grandma.start()
        assertTrue(bowl.isOut())
    }
}
