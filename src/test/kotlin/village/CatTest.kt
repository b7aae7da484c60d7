/*
 * Drives a VillageFixture through events, console commands and ticks, then checks the cat's
 * behaviour by the log lines it writes, such as "cat: X started" or "cat: track 0 clip". Each test
 * opens its own fixture with use, so no state carries over between tests. The tickUntil and
 * ranAGateScript helpers read the fixture's lines, so a test that clears them only sees what
 * happens afterwards. The cases cover roaming, gate choice, grandma's play and bench, the milk
 * bowl, fishing, level changes, poses and exits.
 */
package village

import animal.behavior.ChillScript
import animal.behavior.DogPose
import animal.behavior.TransitionScript
import app.grandma.BenchActor
import cat.behavior.CatRoamScript
import cat.behavior.CatScript
import cat.behavior.FishingScene
import cat.behavior.GrandmaBenchScript
import cat.behavior.MilkBowlScript
import cat.behavior.TreeFishingScript
import cat.behavior.TreeShakeBehavior
import cat.behavior.TreeShakeScript
import cat.behavior.villageState
import events.EventSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import scene.Viewport
import spot.Spot
import village.life.Actor
import village.life.BackyardGate
import village.location.Location

class CatTest {
    /**
     * Gives tests the fixture's cat directly, as v.cat.
     */
    private val VillageFixture.cat get() = host.life.cat

    /**
     * Advances in 1000 ms steps until the text is logged or ms runs out. It never fails by itself,
     * so callers assert afterwards. With the default, it takes at most 300 ticks, and none if the
     * text is already logged.
     */
    private fun VillageFixture.tickUntil(text: String, ms: Long = 300000) {
        var t = 0L
        while (!logged(text) && t < ms) {
            tick(1000)
            t += 1000
        }
    }

    /** A walk reached its gate, whose script ran (a behaviour, an exit, a turn or a level change). */
    private fun VillageFixture.ranAGateScript(): Boolean {
        // Keeps the lines from the first finished walk onward, that line included. With no walk
        // the list is empty, and the check below is false.
        val afterWalk = lines.dropWhile { !it.contains("cat: GoTargetAction finished") }
        return logged("cat: ChillScript finished") &&
            afterWalk.any { Regex("cat: (TreeShakeBehavior|FishingScene|ExitScript|script|TransitionScript) started").matches(it) }
    }

    @Test
    fun catEventRoamsThenWalksOnToAGateWhoseScriptRuns() = VillageFixture().use { v ->
        assertTrue(v.event("cat"))
        // A successful event alone does not prove the walk that follows, so this waits up to the
        // default 300 s for the roam to end.
        v.tickUntil("cat: CatRoamScript finished")
        assertTrue(v.ranAGateScript())
    }

    @Test
    fun testCatAndKey31RunTheTrackSequence() = VillageFixture().use { v ->
        assertTrue(v.event("test_cat"))
        assertTrue(v.logged("cat: TrackSequenceScript started"))
        v.tick(20000)
        assertTrue(v.logged("cat: track 0 walk/tracks/"))
        assertTrue(v.logged("cat: TrackSequenceScript finished"))
        // Clearing here means the started line checked next can only come from the key command,
        // not from the earlier event.
        v.lines.clear()
        v.host.command("key 31")
        assertTrue(v.logged("cat: TrackSequenceScript started"))
    }

    @Test
    fun leftAloneTheCatRoamsReachesGatesAndChangesLevelOffTheScreen() = VillageFixture(quiet = true).use { v ->
        v.cat.start() // alone: no fishing grandpa keeps it at the tree
        // This is an hour of one-second ticks. The check runs on every tick, and abs accepts a
        // hidden cat beyond either edge.
        repeat(3600) {
            v.tick(1000)
            // Gone off, it waits beyond an edge of the screen, which shows the whole village.
            if (!v.cat.isVisible) assertTrue(kotlin.math.abs(v.cat.worldX) > Viewport.rightX, "${v.cat.worldX}")
        }
        assertTrue(v.logged("cat: CatRoamScript finished"))
        assertTrue(v.ranAGateScript())
        // Requires at least four level changes in that hour.
        assertTrue(v.lines.count { it == "cat: TransitionScript finished" } >= 4)
    }

    @Test
    fun event2GrandmaCatPlayAndHerOwnPickBringTheCatIntoGrandmasPlayBesideHer() {
        // Runs the same checks for three ways into the play, each with a fresh fixture.
        for (name in listOf("2", "grandma_cat_play", "tree")) VillageFixture().use { v ->
            if (name == "tree") {
                // The cat at the tree is one her own pick may play with (one pick in two).
                v.cat.runScript(TreeShakeBehavior(v.cat))
                assertEquals(Spot.Type.TREE, v.cat.getSpotType())
                // Grandma's own pick is random, so the event is retried up to 40 times until her
                // play starts.
                repeat(40) { if (!v.logged("grandma: GrandmaPlayCat started")) v.event("grandma") }
            } else assertTrue(v.event(name))
            assertTrue(v.logged("cat: CatPlayScript started"))
            assertTrue(v.logged("grandma: GrandmaPlayCat started"))
            v.tickUntil("cat: track 0 scene/play/end", 120000)
            // The cat must end within 100 units of grandma.
            assertEquals(v.host.life.grandma.worldX, v.cat.worldX, 100f, name)
            // a round: a play or, one time in five, a fall
            assertTrue(v.logged("cat: track 0 scene/play/default") || v.logged("cat: track 0 scene/play/fall"))
            assertTrue(v.logged("grandma: track 0 play_cat/end"))
            assertEquals(null, v.cat.getActivity())
            assertEquals(Spot.Type.GROUND, v.cat.getSpotType(), "off the tree")
        }
    }

    @Test
    fun milkBowlWalksTheCatThereAndItDrinks() = VillageFixture().use { v ->
        v.cat.enterLevel(Location.Kind.BENCH)
        v.host.life.hotspots.show()
        v.host.landscape.getInfo().setGmtTimestamp("milk_bowl_takeout_timestamp")
        v.event("cat")
        // Waits for the drink script's cancelled line, not a finished one.
        v.tickUntil("cat: DrinkMilkScript cancelled", 200000)
        assertTrue(v.logged("cat: track 0 scene/drink_milk/start"))
        // An amount below 1 shows the cat drank from the bowl.
        assertTrue(v.host.life.hotspots.amount < 1f)
        assertTrue(!v.host.life.hotspots.isBusy())
        assertTrue(v.host.life.villageState.lastMilkTime > 0L)
    }

    @Test
    fun grandmaOnTheBenchDrawsTheCatToHer() = VillageFixture(quiet = true).use { v -> // no grandpa's own bench visit
        val grandma = v.host.life.grandma
        grandma.runScript(BenchActor(grandma, 0))
        v.tickUntil("grandma: track 0 bench/idle", 60000)
        assertTrue((grandma.script as BenchActor).isSitting())
        v.host.life.hotspots.dispose() // the bowl is in
        v.cat.enterLevel(Location.Kind.BENCH)
        // The grandma_bench flag makes turnGate a GrandmaBenchScript, which the cast requires; any
        // other gate would throw here.
        val gate = CatRoamScript(v.cat).apply { flags.add("grandma_bench") }.turnGate as GrandmaBenchScript
        gate.standBy(v.host.life.sceneMap.getPoint(34).x)
        v.cat.runScript(ChillScript(v.cat, gate))
        v.tick(40000)
        assertTrue(v.logged("cat: GrandmaScene started"))
        assertTrue(v.logged("cat: track 0 scene/grandma_pet/pet_cat"))
        assertTrue(v.logged("grandma: track 0 bench/cat_scene/pet_cat"))
        assertTrue(v.host.life.villageState.lastBenchTime > 0L)
    }

    @Test
    fun grandpaFishingTakesTheCatToFishAtTheTreeTillHeBustsIt() = VillageFixture(quiet = true).use { v -> // no grandpa asleep at the rod
        EventSource.main.dispatch(Actor.ActivityEvent("fishing"))
        v.event("cat")
        v.tickUntil("cat: FishingScene finished", 200000)
        assertTrue(v.logged("cat: FishingScene started"))
        assertTrue(v.logged("cat: track 0 scene/fisher/default"))
        // Asleep at his rod he busts the fishing cat and fishes on; however his scene then ends (here cut short by
        // another), the fishing ends with it.
        for ((season, clip) in listOf("summer" to "fishing_cat_busted", "winter" to "winter_fishing/sleep/fishing_cat_busted")) {
            v.host.command("season $season")
            v.event("fish")
            assertTrue(EventSource.main.isActive("fishing"), season)
            EventSource.main.dispatch(Actor.ActivityEvent("fishing_sleep"))
            v.cat.runScript(FishingScene(v.cat))
            v.tickUntil("grandpa: track 0 $clip", 60000)
            assertTrue(v.logged("cat: track 0 scene/fisher/fishing_busted"), season)
            // The bucket event cuts his scene short, and the fishing must end with it.
            assertTrue(v.event("bucket"))
            assertFalse(EventSource.main.isActive("fishing"), season)
        }
    }

    @Test
    fun gateChoiceRules() = VillageFixture().use { v ->
        val roam = CatRoamScript(v.cat)
        // bench: a full bowl before the bench visit
        v.cat.enterLevel(Location.Kind.BENCH)
        roam.flags.addAll(listOf("milk_bowl", "grandma_bench"))
        v.host.life.hotspots.show()
        // The bowl is shown and flagged, so it wins over the bench. Once emptied to 0, the bench
        // gate is picked.
        assertTrue(roam.turnGate is MilkBowlScript)
        v.host.life.hotspots.amount = 0f
        assertTrue(roam.turnGate is GrandmaBenchScript)
        // tree: fishing before the shake; without it, the shake half the time
        v.cat.enterLevel(Location.Kind.TREE)
        roam.flags.add("fishing")
        // Repeating shows that fishing is chosen every time, not by chance.
        repeat(20) { assertTrue(roam.turnGate is TreeFishingScript) }
        roam.flags.remove("fishing")
        // Over 1000 draws, about half should be shakes; 400..600 leaves room for randomness.
        val shakes = (1..1000).count { roam.turnGate is TreeShakeScript }
        assertTrue(shakes in 400..600, "$shakes")
        // backyard: one time in five
        v.cat.enterLevel(Location.Kind.BACKYARD)
        // Over 1000 draws, one in five gives about 200, checked within 140..260.
        val stays = (1..1000).count { roam.turnGate is BackyardGate }
        assertTrue(stays in 140..260, "$stays")
        // a gate to walk to lies ahead, also after a turn: the tree's (x -480) is behind the cat at 0 heading right
        v.cat.enterLevel(Location.Kind.TREE)
        v.cat.worldX = 0f
        v.cat.facing = 2
        v.cat.direction = 2
        // The cat faces right at 0, and the tree gate at x -480 lies behind it, so no gate is
        // picked.
        assertNull(roam.pickGate())
        v.cat.runScript(object : CatScript(v.cat) {
            override fun onEnter() {
                // Turning to direction 1 faces the cat left, toward the tree gate. After the 3 s
                // tick, pickGate finds it.
                addCommand(TurnAction(1))
            }
        })
        v.tick(3000)
        assertNotNull(roam.pickGate())
    }

    @Test
    fun backyardStayWalksOnAndEndsAfterItsDuration() = VillageFixture().use { v ->
        v.tick(1000)
        v.cat.enterLevel(Location.Kind.BACKYARD)
        // The gate is random, so up to 200 roam scripts are drawn until one yields a BackyardGate;
        // first throws if none does.
        val gate = (1..200).map { CatRoamScript(v.cat).turnGate }.first { it is BackyardGate } as BackyardGate
        gate.standBy(v.cat.worldX)
        val x = v.cat.worldX
        v.cat.runScript(ChillScript(v.cat, gate))
        // Two seconds before the stay's duration, the cat should already have walked the gate's
        // distance, within 20 units, but not yet finished.
        v.tick(gate.duration * 1000L - 2000)
        assertEquals(x + gate.distance, v.cat.worldX, 20f)
        assertTrue(!v.logged("cat: ChillScript finished"))
        v.tick(3000)
        assertTrue(v.logged("cat: ChillScript finished"))
    }

    @Test
    fun levelTransitionCarriesTheCatToTheNextLevelAndBack() = VillageFixture().use { v ->
        v.tick(1000)
        // Transition 3 takes the cat up to the backyard at z 1050, and transition 4 takes it back
        // down to the tree.
        v.cat.runScript(TransitionScript(v.cat, 3))
        v.tick(5000)
        assertEquals(Location.Kind.BACKYARD, v.cat.place)
        assertEquals(1050f, v.cat.worldZ)
        assertTrue(v.logged("cat: track 0 walk/transition/up"))
        v.cat.runScript(TransitionScript(v.cat, 4))
        v.tick(5000)
        assertEquals(Location.Kind.TREE, v.cat.place)
        assertTrue(v.logged("cat: track 0 walk/transition/down"))
    }

    @Test
    fun poseChangesPlayTheTransitionClipsInOrder() = VillageFixture().use { v ->
        v.tick(1000)
        val script = object : CatScript(v.cat) {
            override fun onEnter() {
                // Three pose changes are asked for at once. From STAND, LIE_BACK plays sit/start,
                // sit_to_rest and rest_to_back. SIT then plays back_to_rest and rest_to_sit, and
                // STAND plays sit/end.
                setPose(DogPose.LIE_BACK)
                setPose(DogPose.SIT)
                setPose(DogPose.STAND)
            }
        }
        v.cat.runScript(script)
        v.tick(10000)
        assertEquals(DogPose.STAND, v.cat.pose)
        // Strips the track prefix and keeps only the sit and lie clips, so other clips don't break
        // the order compared below.
        val clips = v.lines.map { it.removePrefix("cat: track 0 ") }.filter { it.startsWith("sit/") || it.startsWith("lie/") }
        assertEquals("sit/start lie/rest/sit_to_rest lie/back/rest_to_back lie/back/back_to_rest lie/rest/rest_to_sit sit/end", clips.joinToString(" "))
    }

    @Test
    fun anotherScriptEndsThePlayAndGrandmaGoesHome() = VillageFixture().use { v ->
        assertTrue(v.event("2"))
        v.tick(3000)
        // A second cat script, started 3 s into the play, must end grandma's play cleanly: no
        // error lines, and the cat's activity cleared.
        assertTrue(v.event("test_cat"))
        v.tickUntil("grandma: GrandmaPlayCat finished", 120000)
        assertTrue(v.logged("grandma: GrandmaPlayCat finished"))
        assertTrue(v.lines.none { it.startsWith("error") })
        assertEquals(null, v.cat.getActivity())
    }

    @Test
    fun exitRunsOffTheViewAndTheNextRoamWalksBackIn() = VillageFixture().use { v ->
        v.tick(1000)
        v.cat.facing = 2
        // ExitScript is built from a roam script. Facing 2 sends the cat off the right edge, past
        // Viewport.rightX.
        v.cat.runScript(CatRoamScript(v.cat).ExitScript())
        v.tickUntil("cat: ExitScript finished", 60000)
        assertTrue(v.logged("cat: track 0 run/"))
        assertTrue(!v.cat.isVisible)
        assertTrue(v.cat.worldX > Viewport.rightX)
        v.event("cat")
        v.tick(5000)
        assertTrue(v.cat.isVisible)
        // The next roam brings the cat back in from the opposite, left side, between -rightX and
        // 0.
        assertTrue(v.cat.worldX in -Viewport.rightX..0f, "back in at the other edge")
    }
}
