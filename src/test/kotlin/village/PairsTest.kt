package village

import animal.move.BarrierCommand
import app.grandma.BenchActor
import app.village.scene.PairBehavior
import app.village.scene.SnowballThrowScript
import cat.behavior.FishingScene
import cat.behavior.GrandmaScene
import events.EventSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import village.life.Actor

class PairsTest {
    /** Ticks until text is logged after line from. */
    private fun VillageFixture.until(text: String, seconds: Int = 180, from: Int = 0) {
        val seen = { lines.drop(from).any { it.contains(text) } }
        repeat(seconds) { if (!seen()) tick(1000) }
        assertTrue(seen(), text)
    }

    /** Both sides ran their scripts to the end and played their clips. */
    private fun VillageFixture.both(a: String, b: String, vararg clips: String, from: Int = 0) {
        until("$a finished", from = from)
        until("$b finished", from = from)
        for (clip in clips) assertTrue(lines.drop(from).any { it.contains(clip) }, clip)
    }

    /** The texts are logged in this order after line from. */
    private fun VillageFixture.inOrder(vararg texts: String, from: Int = 0) {
        texts.fold(from) { i, t ->
            val j = lines.subList(i, lines.size).indexOfFirst { it.contains(t) }
            assertTrue(j >= 0, t)
            i + j + 1
        }
    }

    private fun VillageFixture.count(text: String, from: Int = 0, to: Int = lines.size) =
        lines.subList(from, to).count { it.contains(text) }

    private fun VillageFixture.script(name: String) = host.actors()[name]!!.script as Actor

    @Test
    fun pattyCakeClapsInRoundsAndEndsWithTheConsolation() = VillageFixture().use { v ->
        assertTrue(v.event("patty_cake"))
        v.both("grandpa: PattyCakeActivity", "grandma: GrandmaPattyCake",
            "grandma: track 0 patty_cake/start", "grandpa: track 0 patty_cake/default",
            "grandma: track 0 patty_cake/default", "grandpa: track 0 patty_cake/confused",
            "grandma: track 0 patty_cake/confused", "grandpa: track 0 patty_cake/consolation",
            "grandma: track 0 patty_cake/consolation", "sound: clap", "grandpa: track 0 patty_cake/start")
        // After the pair each goes on with its own script: he walks back, she dances or walks away.
        v.inOrder("grandpa: track 0 patty_cake/consolation", "grandpa: track 0 walk/", "grandpa: PattyCakeActivity finished")
        v.inOrder("grandma: track 0 patty_cake/consolation", "grandma: track 0 walk/", "grandma: GrandmaPattyCake finished")
        // The clap sounds leave the clap clip on track 0: each round plays to its end.
        assertFalse(v.lines.any { Regex("track 0 clapd?\\d").containsMatchIn(it) })
    }

    @Test
    fun grandmaAndCatPlayTogetherFromTheIntroToTheEnd() = VillageFixture().use { v ->
        assertTrue(v.event("2"))
        v.both("grandma: GrandmaPlayCat", "cat: CatPlayScript",
            "grandma: track 0 play_cat/start", "cat: track 0 scene/play/start",
            "grandma: track 0 play_cat/end", "cat: track 0 scene/play/end")
        // One intro each, then the rounds.
        assertEquals(1, v.lines.count { it == "grandma: track 0 play_cat/start" })
        assertNull(v.host.life.grandma.activity)
        v.inOrder("grandma: track 0 play_cat/end", "grandma: track 0 walk/", "grandma: track 0 home_in", "grandma: GrandmaPlayCat finished")
    }

    @Test
    fun dogStickThrowsTheStickThenFeedsTheDogTheSausage() = VillageFixture().use { v ->
        assertTrue(v.event("1"))
        v.both("grandpa: GrandpaDogPlay", "dog: DogScript",
            "grandpa: track 0 dog/sosiska", "dog: track 0 scene/stick_play/asking", "dog: track 0 scene/eat/sausage")
        v.inOrder("grandpa: track 0 dog/throw_stick", "dog: track 0 scene/stick_play/release", "grandpa: track 0 dog/sosiska")
        v.inOrder("dog: track 0 scene/eat/sausage", "grandpa: track 0 walk/", "grandpa: track 0 home_in", "grandpa: GrandpaDogPlay finished")
    }

    @Test
    fun snowballThrowsInTurns() = VillageFixture().use { v ->
        assertTrue(v.event("snowball"))
        v.both("grandpa: PattySnowball", "grandma: GrandmaSnowball",
            "grandpa: track 0 play_snowballs/throw", "grandma: track 0 play_snowballs/hit",
            "grandpa: track 0 play_snowballs/hit", "grandma: track 0 play_snowballs/throw")
    }

    @Test
    fun monaIsPaintedWhileGrandmaSits() = VillageFixture().use { v ->
        assertTrue(v.event("mona"))
        v.both("grandpa: GrandpaArtistScene", "grandma: BenchActor",
            "grandpa: track 0 artist/monalisa/start", "grandpa: track 0 artist/monalisa/step6",
            "grandpa: track 0 artist/monalisa/finish", "grandma: track 0 monalisa/start",
            "grandma: track 0 monalisa/reaction")
        // She stays on the bench after the portrait and stands up before she leaves.
        v.inOrder("grandma: track 0 monalisa/reaction", "grandma: track 0 bench/stand_up", "grandma: BenchActor finished")
    }

    @Test
    fun grandmaComingToGrandpasBenchSleepsOrNapsWithHim() = VillageFixture().use { v ->
        v.host.life.grandma.runScript(BenchActor(v.host.life.grandma, 0))
        assertTrue(v.event("bench"))
        v.both("grandma: BenchActor", "grandpa: GrandpaBench",
            "grandma: track 0 bench/sleep_start", "grandma: track 0 bench/sleep_finish")
        // Sleep: his four sleep reactions; nap: he wakes while she sleeps.
        assertTrue(v.logged("grandpa: track 0 bench/bench_sleep_reaction") ||
            v.logged("grandpa: track 0 bench/bench_sleep_finish"))
        // Once a visit; then both go on with their bench scripts until they get up and walk off.
        assertEquals(1, v.count("grandma: track 0 bench/sleep_start", to = v.lines.indexOfFirst { it.contains("grandma: BenchActor finished") }))
        v.inOrder("grandma: track 0 bench/sleep_finish", "grandma: track 0 bench/stand_up", "grandma: BenchActor finished")
        v.inOrder("grandma: track 0 bench/sleep_finish", "grandpa: track 0 walk/", "grandpa: GrandpaBench finished")
    }

    @Test
    fun grandpaOnTheBenchMeetsGrandmaSittingDownLater() = VillageFixture(quiet = true).use { v -> // no dog comes to the bench
        val grandma = v.host.life.grandma
        grandma.runScript(app.grandma.GrandmaWander(grandma))
        v.until("grandma: track 0 walk/")
        assertTrue(v.event("bench"))
        v.until("grandpa: track 0 bench/bench_sit")
        v.tick(5000) // he has seen her out, not on the bench
        val from = v.lines.size
        grandma.runScript(BenchActor(grandma, 0))
        v.both("grandma: BenchActor", "grandpa: GrandpaBench", "grandma: track 0 bench/sleep_start", from = from)
    }

    @Test
    fun catAtGrandmasBenchIsPetted() = VillageFixture().use { v ->
        assertTrue(v.event("kite")) // grandpa away from the bench
        val grandma = v.host.life.grandma
        grandma.runScript(BenchActor(grandma, 0))
        v.until("grandma: track 0 bench/sit")
        v.tick(2000)
        val from = v.lines.size
        v.host.life.cat.runScript(GrandmaScene(v.host.life.cat))
        v.both("cat: GrandmaScene", "grandma: BenchActor",
            "cat: track 0 scene/grandma_pet/call_cat", "grandma: track 0 bench/cat_scene/call_cat",
            "cat: track 0 scene/grandma_pet/pet_cat", "grandma: track 0 bench/cat_scene/pet_cat",
            "cat: track 0 scene/grandma_pet/end", "grandma: track 0 bench/cat_scene/end", from = from)
        // Two pets on each side, in turn, and her end clip before the cat leaves.
        assertEquals(2, v.count("cat: track 0 scene/grandma_pet/pet_cat", from))
        assertEquals(2, v.count("grandma: track 0 bench/cat_scene/pet_cat", from))
        v.inOrder("grandma: track 0 bench/cat_scene/end", "cat: GrandmaScene finished", from = from)
    }

    @Test
    fun dogLyingByTheBenchIsPettedByGrandmaSittingThere() = VillageFixture().use { v ->
        assertTrue(v.event("kite")) // grandpa away from the bench
        val grandma = v.host.life.grandma
        grandma.runScript(BenchActor(grandma, 0))
        v.until("grandma: track 0 bench/sit")
        val from = v.lines.size
        v.host.life.dog.runScript(dog.BenchTask(v.host.life.dog))
        v.both("dog: DogScript", "grandma: BenchActor",
            "dog: track 0 lie/petting_grandma", "grandma: track 0 bench/pet_dog", from = from)
    }

    @Test
    fun catFishingBySleepingGrandpaIsBusted() = VillageFixture(quiet = true).use { v -> // no cat of its own at the pond
        assertTrue(v.event("fish"))
        v.until("grandpa: track 0 fishing_idle")
        // He nods off at random; here at once, with the activity his scene puts on the bus for it.
        EventSource.main.dispatch(Actor.ActivityEvent("fishing_sleep"))
        val from = v.lines.size
        v.host.life.cat.runScript(FishingScene(v.host.life.cat))
        v.tick(100)
        // The pair holds while his clips play: his finish step ends it after them.
        val grandpa = v.script("grandpa")
        assertEquals(listOf(v.script("cat")), grandpa.partners())
        v.until("grandpa: track 0 fishing_cat_busted", from = from)
        // He goes back to fishing: his scene runs on.
        v.tick(3000)
        assertTrue((v.host.actors()["grandpa"]!!.script as? village.grandpa.FishingScene)?.isRunning == true)
        v.inOrder("grandpa: track 0 fishing_cat_busted", "grandpa: track 0 fishing_", from = from)
        v.both("cat: FishingScene", "grandpa: FishingScene", "cat: track 0 scene/fisher/fishing_busted",
            "grandpa: track 0 fishing_sleep_end", "grandpa: track 0 fishing_cat_busted", from = from)
        assertTrue(grandpa.partners().isEmpty())
    }

    @Test
    fun stopRunsOnceUnlinksThePartnersAndRestartsOnlyTheAutoRestartSide() = VillageFixture().use { v ->
        assertTrue(v.event("snowball"))
        v.until("grandma: track 0 play_snowballs/", 60)
        val grandpa = v.script("grandpa")
        val grandma = v.script("grandma")
        assertEquals(listOf(grandma), grandpa.partners())
        assertEquals(listOf(grandpa), grandma.partners())
        // A second pair on the same two: linked afresh, both think at once.
        val pair = SnowballThrowScript(grandpa, grandma, PairBehavior.StartMode.BOTH)
        pair.start()
        v.tick(100)
        assertFalse(grandpa.commandQueue.isIdle)
        assertFalse(grandma.commandQueue.isIdle)
        grandma.autoRestart = true
        pair.stop()
        assertThrows(IllegalStateException::class.java) { pair.stop() }
        assertTrue(pair.isStopped)
        assertTrue(grandpa.partners().isEmpty())
        assertTrue(grandma.partners().isEmpty())
        // Grandpa keeps the pair's running step; grandma's script drops hers and starts over on its own.
        assertFalse(grandpa.commandQueue.isIdle)
        assertTrue(grandma.commandQueue.none { it is BarrierCommand } && grandma.commandQueue.current !is BarrierCommand)
    }
}
