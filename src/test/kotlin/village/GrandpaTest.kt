/*
 * Exercises grandpa's scenes in a VillageFixture by sending events and commands, calling his
 * scheduling methods, setting season, hour, rain and game-state readings, and then ticking the
 * clock. Every check reads the fixture's log lines. A mark is the log size taken before a step, so
 * helpers look only at lines logged after it. tickUntil advances one second per tick until a
 * condition holds. runs wraps it to prove that a scene started, made grandpa visible, played a
 * clip and finished.
 */
package village

import app.grandma.GrandmaWander
import cat.behavior.FishingScene
import events.EventSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import village.grandpa.AutumnTask

class GrandpaTest {
    /**
     * Matches by substring, so a text without the actor prefix such as "SnowmanActivity started"
     * still matches "grandpa: SnowmanActivity started".
     */
    private fun VillageFixture.after(mark: Int, text: String) = lines.drop(mark).any { it.contains(text) }

    /**
     * Returns every grandpa start line after the mark, duplicates included; callers use toSet()
     * when they need distinct scenes.
     */
    private fun VillageFixture.startedAfter(mark: Int) =
        lines.drop(mark).filter { it.startsWith("grandpa: ") && it.endsWith(" started") }

    private val VillageFixture.grandpa get() = host.life.grandpa

    private val VillageFixture.gameState get() = host.landscape.context.gameState

    /** Ticks the clock a second at a time until [done] holds, at most [maxMs]. */
    private fun VillageFixture.tickUntil(maxMs: Long, done: () -> Boolean) {
        var t = 0L
        // The condition is checked before each tick, so a condition that already holds costs no
        // ticks, and maxMs of 300000 allows at most 300 ticks. Nothing is returned and nothing is
        // asserted here; callers check the log afterwards.
        while (!done() && t < maxMs) tick(1000).also { t += 1000 }
    }

    /**
     * Runs [start] with grandpa in the house (hidden, as between his scenes), then the clock, and checks that [scene]
     * started, showed him, played [anim] and finished.
     */
    private fun VillageFixture.runs(what: String, scene: String, anim: String, start: () -> Unit) {
        val mark = lines.size
        // Hiding him first means shown can only become true if the scene itself makes him visible.
        grandpa.isVisible = false
        start()
        assertTrue(after(mark, "grandpa: $scene started"), "$what starts $scene")
        var shown = false
        // Visibility is sampled once before the first tick and once after each tick, so a visible
        // spell that starts and ends within one tick goes unseen.
        tickUntil(300000) { shown = shown || grandpa.isVisible; after(mark, "grandpa: $scene finished") }
        assertTrue(shown, "$what shows grandpa")
        assertTrue(after(mark, "grandpa: track 0 $anim"), "$what plays $anim")
        assertTrue(after(mark, "grandpa: $scene finished"), "$what finishes $scene")
    }

    @Test
    fun grandpaLivesOnHisOwnSceneAfterScene() = VillageFixture().use { v ->
        v.host.landscape.setHour(12f)
        // Stops at three distinct started scenes or after 600 s, but only two start lines in all
        // are required below, since repeated scenes of one kind are allowed.
        v.tickUntil(600000) { v.startedAfter(0).toSet().size >= 3 }
        val started = v.startedAfter(0)
        // Scene after scene; most of his picks are the chickens' scene, so they may all be one kind.
        assertTrue(started.size >= 2, "$started")
        assertTrue(v.lines.count { it.startsWith("grandpa: ") && it.endsWith(" finished") } >= 2)
    }

    @Test
    fun eventsWithoutAnEarlierSceneStartPlayAndFinishOneAndOthersAreNotHandled() = VillageFixture().use { v ->
        v.host.landscape.setHour(12f)
        val single = "GrandpaSingleAnimationScene"
        // Each triple is an event, the scene it should log, and a clip prefix on track 0; all of
        // them run one after another in the same village, each checked from its own mark.
        for ((event, scene, anim) in listOf(
            Triple("artist", "GrandpaArtistScene", "artist/start"),
            Triple("bucket", single, "bucket"),
            Triple("axe", single, "axe"),
            Triple("duck", "SmileScene", "swimming/duck"),
            Triple("swim", "SmileScene", "swimming/swim"),
            Triple("tree", "GrandpaDigging", "diging/dig"),
            Triple("spade", "GrandpaDigging", "diging/dig"),
            Triple("cup", "GrandpaCoffee", "coffee/"),
            Triple("kite", "GrandpaKiteScene", "item/take"),
            Triple("yoga", "StretchScene", "stretch"),
            Triple("thinking", single, "thinking"),
            Triple("workout", "RaiseScene", "raise"),
            Triple("skating", single, "skating"),
        )) v.runs(event, scene, anim) { assertTrue(v.event(event), event) }
        // Sent as a command rather than an event, and only its log line is checked.
        v.host.command("juggling")
        assertTrue(v.logged("juggling: not handled"))
    }

    @Test
    fun scenesTheActorNamesPlayAndFinish() = VillageFixture().use { v ->
        val g = v.grandpa
        // These calls start scenes directly on the actor, bypassing events and any season or hour
        // rules.
        v.runs("scheduleFixedTrack", "DapperCurlTrack", "walk/") { g.scheduleFixedTrack(1) }
        v.runs("scheduleBow", "BowScene", "bow") { g.scheduleBow(1) }
        v.runs("scheduleSleep", "SleepScene", "sleep/idle") { g.scheduleSleep(1) }
        v.runs("scheduleAction", "ActionScene", "action/1") { g.scheduleAction(1, 1) }
        v.runs("scheduleJump", "JumpTask", "jump") { g.scheduleJump(0) }
        v.runs("runTree", "GrandpaDigging", "diging/dig") { g.runTree(1) }
        // The task is set to winter with a delay of 1 before it runs, and its clip is expected
        // under "winter/2".
        v.runs("AutumnTask", "AutumnTask", "winter/2") {
            g.runScript(AutumnTask(g, 2).apply { setSeason("winter"); setDelay(1) })
        }
    }

    @Test
    fun tapOnGrandpaCyclesHisSkins() = VillageFixture().use { v ->
        val skeleton = v.grandpa.spineObject.skeleton
        // Consecutive taps step through the skins in this order.
        v.host.command("tap grandpa")
        assertEquals("naked_flowers", skeleton.skin)
        v.host.command("tap grandpa")
        assertEquals("naked_gray", skeleton.skin)
    }

    @Test
    fun aSceneIsRefusedOutsideItsSeasonItsHoursAndItsWeather() = VillageFixture().use { v ->
        v.host.landscape.setHour(12f)
        var mark = v.lines.size
        v.event("snowman")
        // The winter check at 20 h below reuses this mark, so a start from either refused attempt
        // would fail it.
        assertFalse(v.after(mark, "SnowmanActivity started"), "summer")
        v.host.command("season winter")
        v.host.landscape.setHour(20f)
        v.event("snowman")
        assertFalse(v.after(mark, "SnowmanActivity started"), "winter, 20 h")
        v.host.landscape.setHour(12f)
        mark = v.lines.size
        v.event("snowman")
        assertTrue(v.after(mark, "grandpa: SnowmanActivity started"), "winter, noon")
        // In the rain his own picks leave out the scenes that send him home when it rains.
        v.host.command("season summer")
        v.host.landscape.setHour(10f)
        v.host.command("rain on")
        mark = v.lines.size
        // Thirty minutes of rain at 10 h; the outdoor names below match by substring, so "Coffee"
        // covers GrandpaCoffee.
        v.tick(1800000)
        val outdoor = listOf("Sunbathe", "Mowing", "GrandpaBench", "Coffee", "Mushrooms", "Digging")
        assertTrue(v.startedAfter(mark).isNotEmpty())
        assertEquals(emptyList<String>(), v.startedAfter(mark).filter { s -> outdoor.any { it in s } })
    }

    @Test
    fun aDefinedReadingOutsideItsRangeRefusesAndAnUndefinedOneIsSkipped() = VillageFixture().use { v ->
        v.host.command("season winter")
        v.host.landscape.setHour(12f)
        // Takes a mark, fires the event, and reports whether a start was logged after that mark;
        // the event's own result is ignored.
        val snowman = { v.lines.size.also { v.event("snowman") }.let { v.after(it, "SnowmanActivity started") } }
        v.gameState.reading.setValue(20f)
        assertFalse(snowman(), "20 C, above -25..2")
        v.gameState.reading.setValue(-10f)
        v.gameState.forecast.reading.setValue(20f)
        // With a forecast reading set, that reading is checked against the snowman's range instead
        // of the air reading.
        assertFalse(snowman(), "the felt reading is preferred: 20 C, above -30..2")
        v.gameState.forecast.reading.setValue(null)
        assertTrue(snowman(), "-10 C, and no felt reading: the air reading serves both")
    }

    @Test
    fun whenAllSixtyFourPicksAreRefusedTheNextTurnIsArmed() = VillageFixture().use { v ->
        v.host.landscape.setHour(12f)
        // 100 lies outside the ranges checked here, so every pick needing a reading is refused.
        v.gameState.reading.setValue(100f)
        assertTrue(v.event("bucket"))
        // Five seconds let the bucket scene end, so later starts can only come from grandpa's own
        // picks.
        v.tick(5000)
        val mark = v.lines.size
        v.tick(120000)
        // Only the patty cake (taken while grandma is indoors) skips the rules.
        assertEquals(emptyList<String>(), v.startedAfter(mark).filter { "PattyCake" !in it })
        // A null reading counts as undefined and is skipped, so picks should start again within 90
        // s.
        v.gameState.reading.setValue(null)
        val resumed = v.lines.size
        v.tick(90000)
        assertTrue(v.startedAfter(resumed).isNotEmpty())
    }

    @Test
    fun anArmedPickNeitherCancelsARunningScriptNorKeepsAFinishedOneCurrent() = VillageFixture().use { v ->
        // Grandma's first pick was armed at the start; a walk begun now outlives it.
        val grandma = v.host.life.grandma
        grandma.runScript(GrandmaWander(grandma))
        v.tick(35000)
        assertTrue(v.logged("grandma: GrandmaWander started"))
        assertFalse(v.logged("grandma: GrandmaWander cancelled"))
        val mark = v.lines.size
        v.event("bucket")
        // Kept so that the same finished scene can be run a second time below.
        val bucket = checkNotNull(v.grandpa.script)
        v.tick(3000)
        assertTrue(v.after(mark, "grandpa: GrandpaSingleAnimationScene finished"))
        assertNull(v.grandpa.script)
        // The status line shows "-" in place of a script once none is current.
        assertTrue(v.host.status().first { it.startsWith("grandpa:") }.startsWith("grandpa: script -,"))
        // A finished scene started again (as a pick that finished inside its own start is) neither becomes current
        // nor clears the pick its end armed.
        v.host.landscape.setHour(12f)
        // Running the finished bucket again must leave the script null rather than making it
        // current.
        v.grandpa.runScript(bucket)
        assertNull(v.grandpa.script)
        val again = v.lines.size
        // Two turns, as a pick that sends the horse on its way starts nothing of his.
        v.tick(61000)
        assertTrue(v.startedAfter(again).isNotEmpty())
    }

    @Test
    fun walkingOverForSnowballsGrandpaThrowsWithGrandma() = VillageFixture(quiet = true).use { v ->
        v.grandpa.runSnowball(0)
        v.tickUntil(180000) { v.logged("grandpa: track 0 play_snowballs/throw") }
        assertTrue(v.logged("grandpa: track 0 walk/"))
        assertTrue(v.logged("grandpa: track 0 play_snowballs/throw"))
    }

    @Test
    fun aCatsRequestWhileGrandpaFishesAwakeIsIgnored() {
        // A village each, as a summer scene that dozed off would leave him asleep for the winter one.
        for (season in listOf("summer", "winter")) VillageFixture(quiet = true).use { v ->
            val answers = ArrayList<Any?>()
            EventSource.main.subscribe("interaction_response", object : EventSource.EventListener {
                override fun onEvent(o: Any?) { answers.add(o) }
            })
            v.host.command("season $season")
            assertTrue(v.event("fish"))
            // Confirms he is awake before the cat's request arrives.
            assertFalse(EventSource.main.isActive("fishing_sleep"))
            // The request carries a cat FishingScene, the same kind of sender a cat fishing at the
            // pond would be.
            EventSource.main.dispatch(EventSource.DogEvent("interaction_request", FishingScene(v.host.life.cat)))
            v.tick(1000)
            // One second later his scene must still be running and no interaction_response may
            // have been sent.
            assertTrue(checkNotNull(v.grandpa.script).isRunning, season)
            assertTrue(answers.isEmpty(), season)
        }
    }

    @Test
    fun aDisposedGrandpaNoLongerHearsTheGameState() = VillageFixture().use { v ->
        val walk = v.grandpa.getWalkState()
        // The stage after fireChange is the signal: 0 means his listener ran on the change, and 1
        // after dispose means it no longer did.
        walk.addJoy(1f)
        v.gameState.fireChange()
        assertEquals(0, walk.stage, "heard while he lives")
        v.grandpa.dispose()
        walk.addJoy(1f)
        v.gameState.fireChange()
        assertEquals(1, walk.stage, "not after his dispose")
    }
}
