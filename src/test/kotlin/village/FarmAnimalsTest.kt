/*
 * Tests the cow, horse, tractor, pig and chicken flock by starting their jobs through a
 * VillageFixture, then checking log lines and actor state after ticks of simulated time. The
 * extension helpers reach the village life, look up actors by name, collect the chicken actors and
 * read each flock entry's action id. runToEnd is the shared path: it sends a command and grabs the
 * actor's script at once. It then ticks and requires that script to have finished uncancelled
 * after playing the named track 0 clip.
 */
package village

import hash.HashUtil
import ixritix.IxriTix
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotSame
import org.junit.jupiter.api.Assertions.assertSame
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import village.grandpa.GrandpaBenchChickenFeedScene
import kotlin.math.abs

class FarmAnimalsTest {
    private val VillageFixture.life get() = host.life
    /**
     * getValue throws NoSuchElementException for an unknown name, which fails the test.
     */
    private fun VillageFixture.actor(name: String) = host.actors().getValue(name)
    private fun VillageFixture.chickens() = host.actors().filterKeys { it.startsWith("chicken") }.values
    /**
     * One action id per flock entry, in forEachEntry order; an empty list means the flock has no
     * entries.
     */
    private fun VillageFixture.entries() = ArrayList<Int>().also { l -> life.chickenFlock.forEachEntry { l.add(it.getActionId()) } }

    /** Starts the job (an event name or a typed command) and ticks until its script has ended. */
    private fun VillageFixture.runToEnd(actor: String, command: String, script: String, anim: String, ms: Long = 120000) {
        assertTrue(host.command(command))
        // Read before any tick so the script checked is the one this command started; `!!` fails
        // if none was set.
        val s = actor(actor).script!!
        assertTrue(logged("$actor: $script started"), command)
        tick(ms)
        // Excluding isCancelled keeps a script ended by interruption from passing.
        assertTrue(s.isFinished && !s.isCancelled, command)
        assertTrue(logged("$actor: track 0 $anim"), command)
        assertTrue(logged("$actor: $script finished"), command)
    }

    @Test
    fun cowEventGrazesToItsEnd() = VillageFixture().use { v ->
        v.runToEnd("cow", "cow", "GrazeTask", "pasture/default_head_pinching_grass")
    }

    @Test
    fun testCowKeyGrazesWhereTheCowStands() = VillageFixture().use { v ->
        val x = v.life.cow.worldX
        v.runToEnd("cow", "key 51", "GrazeTask", "pasture/default_head_pinching_grass", 12000)
        // The key grazes in place: x is unchanged after 12 s and the cow stays visible.
        assertEquals(x, v.life.cow.worldX)
        assertTrue(v.life.cow.isVisible)
    }

    @Test
    fun horseAndTestHorseWalkAcrossAndLeave() = VillageFixture().use { v ->
        assertFalse(v.life.horse.isVisible)
        v.runToEnd("horse", "horse", "WalkTask", "walk/default", 60000)
        // Cleared so the key run's log checks cannot be met by the event run's lines.
        v.lines.clear()
        v.runToEnd("horse", "key 36", "WalkTask", "walk/default", 60000)
    }

    @Test
    fun cartPullsTheCartInSummerAndTheSleighInWinter() = VillageFixture().use { v ->
        v.runToEnd("horse", "cart", "WalkTask", "cart/default", 60000)
        // The summer cart plays no sleigh clip; the same command after switching to winter must
        // play sleigh/default.
        assertFalse(v.logged("sleigh/default"))
        v.host.command("season winter")
        v.runToEnd("horse", "cart", "WalkTask", "sleigh/default", 60000)
    }

    /** In a quiet village, as the horse's own next walk may start before the check. */
    @Test
    fun aBusyHorseRefusesUnlessForced() = VillageFixture(quiet = true).use { v ->
        val horse = v.life.horse
        v.host.command("horse")
        val walk = horse.script
        assertTrue(horse.isBusy())
        // Unforced, the scenario is refused while the horse is busy; setBusy(true) leaves the same
        // walk, and only the forced call replaces it.
        horse.runScenario(2, false)
        horse.setBusy(true)
        assertSame(walk, horse.script)
        horse.runScenario(2, true)
        assertNotSame(walk, horse.script)
        v.tick(60000)
        // After 60 s the replacing walk has ended, and setBusy(true) on the idle horse starts a
        // running script.
        assertFalse(horse.isBusy())
        // Grandpa sending the idle horse on its way.
        horse.setBusy(true)
        assertTrue(horse.isBusy() && horse.script!!.isRunning)
    }

    @Test
    fun tractorDrivesAlongTheRoadAndLeaves() = VillageFixture().use { v ->
        assertFalse(v.actor("tractor").isVisible)
        v.runToEnd("tractor", "tractor", "Drive", "drive/default", 30000)
        // The tractor is hidden both before the drive and after it.
        assertFalse(v.actor("tractor").isVisible)
    }

    @Test
    fun milkingHoldsTheCowAtTheMilkingPlaceUntilGrandmaFinishes() = VillageFixture().use { v ->
        v.host.command("milk")
        v.tick(1000)
        val graze = v.life.cow.script!!
        assertTrue(v.logged("cow: GrazeTask started") && graze.isRunning)
        // Within 1 s the milk command has the cow grazing at x = -540, where it stays held until
        // grandma's side ends the milking.
        assertEquals(-540f, v.life.cow.worldX)
        v.tick(120000)
        assertTrue(v.logged("cow: track 0 idle/default"), "grandma_milking stills the cow")
        assertTrue(v.logged("grandma: track 0 milk/end"))
        assertTrue(graze.isFinished && !graze.isCancelled, "cow_finish_milk ends the milking")
    }

    @Test
    fun byThemselvesTheAnimalsAct() = VillageFixture().use { v ->
        v.tick(300000)
        // Five minutes alone must produce at least one finished script of each of the four kinds.
        for (line in listOf("cow: GrazeTask finished", "horse: WalkTask finished", "tractor: Drive finished", "chicken: Peck finished"))
            assertTrue(v.logged(line), line)
    }

    @Test
    fun chickensHideInWinterAndComeBackAndGrandpaFindsThem() = VillageFixture().use { v ->
        assertEquals(3, v.entries().size)
        val chicken = v.life.container.children.first { it.nameHash == HashUtil.nameHash("chicken") } as IxriTix
        assertTrue(chicken.spineObject.isLoaded && chicken.isVisible)
        v.life.chickenFlock.feed(25) // each is pecking when winter comes
        v.host.command("season winter")
        // Winter removes every entry and hides every chicken, even mid-action.
        assertTrue(v.entries().isEmpty() && v.chickens().none { it.isVisible })
        v.host.command("season summer")
        assertEquals(3, v.entries().size)
        assertTrue(v.chickens().all { it.isVisible })
        // and each pecks again by itself
        val pecking = HashSet<IxriTix>()
        // Forty one-second ticks, adding each chicken seen with a script; the HashSet counts each
        // chicken once.
        repeat(40) { v.tick(1000); v.chickens().filterTo(pecking) { it.script != null } }
        assertEquals(3, pecking.size)
    }

    @Test
    fun grandpaFeedingOnTheBenchGathersTheChickens() = VillageFixture().use { v ->
        v.life.grandpa.runScript(GrandpaBenchChickenFeedScene(v.life.grandpa))
        v.tick(90000)
        // Every entry ends with action id 34, and each chicken is within 60 in x and 20 in z of
        // spot 34.
        assertEquals(listOf(34, 34, 34), v.entries())
        val bench = v.life.sceneMap.getSpot(34)
        assertTrue(v.chickens().all { abs(it.worldX - bench.x) <= 60f && abs(it.worldZ - bench.z) <= 20f })
    }

    @Test
    fun thePigIsBroughtOnStageByEachChase() = VillageFixture().use { v ->
        val pig = v.life.pig
        assertFalse(pig.isVisible)
        // Two chases in a row, each bringing the pig on stage and taking it off within 40 s.
        repeat(2) {
            v.host.command("pig_chase")
            assertTrue(pig.isOnStage)
            // A second at a time, as grandpa's own next pick may be a chase that brings the pig back.
            var ms = 0L
            while (pig.isOnStage && ms < 40000) v.tick(1000).also { ms += 1000 }
            assertFalse(pig.isOnStage)
        }
    }
}
