/*
 * Exercises the village life part inside a started host. The areas covered are its lifecycle and
 * spine manager, snowman preload by build age, key codes starting scripts, wind and season
 * choosing the tree's storm clip, rain, the chicken flock, rebuilding actors, screenshot shots and
 * music tracks. Log lines kept by VillageFixture show which scripts started, and tick advances the
 * host clock. quiet builds the host in test mode so no actor's own script moves the tracks under
 * test. Global flags changed here are reset in finally blocks so they don't leak into the next
 * test.
 */
package village

import app.GlobalFlags
import host.VillageHost
import ixritix.IxriTix
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import platform.Platform
import rs.lib.mp.pixi.KeyEvent
import scene.Viewport
import spineruntime.SpineSystem
import time.Clock

class VillagePartTest {
    private val VillageFixture.life get() = host.life
    /**
     * Null when the part's container has no child of that name.
     */
    private fun VillageFixture.prop(name: String) = life.container.getChildByName(name) as IxriTix?
    private fun track(a: IxriTix, i: Int = 0) = a.spineObject.state.getCurrent(i)!!
    /**
     * The log is cleared first, so only lines written by run count, and each expected name doubles
     * as its assertion message.
     */
    private fun VillageFixture.startedNow(vararg s: String, run: () -> Unit) {
        lines.clear(); run(); s.forEach { assertTrue(logged("$it started"), it) }
    }
    private val VillageFixture.land get() = host.landscape
    /** Grandpa's first pick on his start: a scene, or (no scene) sending the horse out. */
    private fun village.life.VillageLifePart.picked() = grandpa.script != null || horse.isBusy()
    /** In the host's test mode the actors are not started: only what the test runs plays. */
    private fun quiet(body: (VillageFixture) -> Unit) {
        // The flag must be set before the fixture is built, since the fixture reads
        // Platform.isTestMode when it starts the host.
        Platform.isTestMode = true
        try { VillageFixture().use(body) } finally { Platform.isTestMode = false }
    }

    @Test
    fun lifecycleAttachesPropsPlaysDetachesAndDisposesOnce(): Unit = VillageFixture().use { v ->
        val life = v.life
        val id = life.spineManagerId
        val tree = life.treeSpine!!
        // A nonzero id is the part's live bridge manager; dispose sets it back to 0.
        assertNotEquals(0L, id)
        listOf("door_spn", "well_spn", "stump_spn", "tree_spn", "tree_add_spn").forEach { assertNotNull(v.prop(it), it) }
        assertTrue(life.picked(), "actors started")
        // Its skeletons sit on its own manager: pausing the part alone stops their clips.
        assertSame(life.spineManager, tree.spineManager)
        val time = track(life.tree, 1).trackTime
        // Only the part is paused, not the landscape, so frames still reach the stage; the frozen
        // track time proves the part's own manager stopped its clips.
        life.setPlay(false)
        v.tick(1000)
        assertTrue(life.spineManager.isPaused)
        assertEquals(time, track(life.tree, 1).trackTime)
        // Detach disposes the actors and empties the container but keeps the props until dispose.
        v.land.detach()
        assertTrue(life.grandpa.isDisposed && life.dog.isDisposed && life.cat.isDisposed)
        assertEquals(0, life.container.children.size)
        assertFalse(tree.isDisposed(), "props outlive the detach")
        v.land.dispose()
        assertTrue(tree.isDisposed())
        assertEquals(0L, life.spineManagerId)
        assertFalse(SpineSystem.runtime.checkConsistency(id), "bridge manager destroyed")
        // The landscape's dispose already disposed the part, so a second dispose throws.
        assertThrows<IllegalStateException> { life.dispose() }
    }

    @Test
    fun snowmanIsPreloadedWhenBuiltWithinAWeekOrInTestMode() {
        // Builds the host by hand so the snowman timestamp and the wind are set before start. One
        // day is 86,400,000 ms, so daysAgo 6 puts the build 518,400,000 ms before now.
        fun start(daysAgo: Long, testMode: Boolean = false, check: (VillageHost) -> Unit) {
            val host = VillageHost()
            val land = host.landscape
            land.storage.setTimestamp("snowman_build_timestamp", Clock.currentTimeMillis() - daysAgo * 86400000L)
            Platform.isTestMode = testMode
            try {
                // Before start, the part is not attached and handles no event.
                assertFalse(land.specialEvent("kite"), "not attached yet")
                land.setWindSpeed(12f)
                host.start()
                check(host)
            } finally {
                Platform.isTestMode = false
                host.stop()
            }
        }
        // Built six days ago, which is within a week: the snowman is preloaded and attached. The
        // wind of 12 set before start already leans the tree to -0.64.
        start(6) {
            assertNotNull(it.life.snowman)
            assertNotNull(it.life.container.getChildByName("snowman_spn"))
            assertEquals(-0.64f, it.life.treeSpine!!.state.getCurrent(1)!!.alpha, 0.01f, "the wind applied on attach")
        }
        // Eight days ago gives no snowman, and the new-year shot, which needs it, throws.
        start(8) {
            assertNull(it.life.snowman)
            assertThrows<IllegalStateException> { it.life.interactionController.applyShot("village_new_year") }
            // GlobalFlags is shared, so the shot flag is cleared before the next start.
            GlobalFlags.isShotMode = false
        }
        // Test mode preloads the snowman even at eight days, but nothing is attached or started.
        start(8, testMode = true) {
            assertNotNull(it.life.snowman)
            assertNull(it.life.container.getChildByName("snowman_spn"), "preloaded, not attached")
            assertNull(it.life.grandpa.script, "not started in test mode")
        }
    }

    @Test
    fun keysRunTheirEventsOnActionZeroOnly() = VillageFixture().use { v ->
        v.land.keyEvent(KeyEvent(1, 35))
        assertFalse(v.logged("TestbedScene started"))
        // Each key code maps to the "actor: script" prefix of the line its event logs.
        val keys = mapOf(31 to "cat: TrackSequenceScript", 32 to "dog: TimedTask", 35 to "grandpa: TestbedScene",
            36 to "horse: WalkTask", 41 to "grandma: GrandmaTestbed", 51 to "cow: GrazeTask",
            8 to "grandpa: GrandpaDogPlay", 9 to "grandma: GrandmaPlayCat")
        for ((code, started) in keys) v.startedNow(started) { v.land.keyEvent(KeyEvent(0, code)) }
        assertFalse(v.event("no_such_event"))
    }

    @Test
    fun windLeansTheTreeAndPicksTheStormBandByWeightAndSeason() = quiet { v ->
        val lean = track(v.life.tree, 1)
        val add = v.prop("tree_add_spn")!!
        fun wind(speed: Float, anim: String, alpha: Float, dir: Int) {
            v.land.setWindSpeed(speed)
            val t = track(add)
            assertEquals(anim, t.animationName, "wind $speed")
            assertEquals(alpha, lean.alpha, 0.01f)
            assertEquals(dir, add.direction)
        }
        // Traced values: wind 8.5 gives leaf, lean -0.32; wind 12 gives leaf2, lean -0.64.
        wind(8.5f, "autumn_storm_leaf", -0.32f, 1)
        wind(12f, "autumn_storm_leaf2", -0.64f, 1)
        // Expected time scale: (0.64 − 0.2) / 0.8 × 1.2 + 0.35 = 1.01.
        assertEquals((0.64f - 0.2f) / 0.8f * 1.2f + 0.35f, track(add).timeScale, 0.01f)
        // A negative wind flips the prop to direction 2 and the lean to positive. Magnitude 15
        // reaches leaf3 at full lean, and 40 stays on leaf3 with the lean held at -1.
        wind(-15f, "autumn_storm_leaf3", 1f, 2)
        wind(40f, "autumn_storm_leaf3", -1f, 1)
        // Winter switches the band to snow: -10 gives snow2, lean 0.44, direction 2.
        v.land.setSeason("winter")
        wind(-10f, "winter_storm_snow2", 0.44f, 2)
        // Dropping the wind does not clear the storm clip; it stops looping and the lean returns
        // to 0.
        v.land.setWindSpeed(0f)
        val storm = track(add)
        assertFalse(storm.loop)
        assertEquals(0f, lean.alpha, 0.001f)
        // Enough time for the non-looping clip to reach its end.
        v.tick(21000)
        assertTrue(storm.isComplete, "the storm finishes its cycle")
        wind(-10f, "winter_storm_snow2", 0.44f, 2)
        assertTrue(track(add).loop, "the storm is set again when the wind rises back")
    }

    @Test
    fun rainGoesOnTheBusAndEndsASunbathe() = quiet { v ->
        assertTrue(v.event("sunbathe"))
        v.tick(1500)
        assertFalse(v.logged("sunbathe/end"))
        v.land.setRain(true)
        assertTrue(v.life.effects.contains("rain"))
        v.tick(6000)
        assertTrue(v.logged("grandpa: track 0 sunbathe/end"))
        v.land.setRain(false)
        assertFalse(v.life.effects.contains("rain"))
    }

    @Test
    fun seasonChangeUpdatesTheFlock() = VillageFixture().use { v ->
        val chickens = { v.host.actors().filterKeys { it.startsWith("chicken") }.values }
        assertEquals(3, chickens().size)
        v.land.setSeason("winter")
        assertTrue(chickens().none { it.isVisible })
        v.land.setSeason("summer")
        assertTrue(chickens().all { it.isVisible })
    }

    @Test
    fun ignoreActorsRecreatesThemUnstartedThenStartsThem() = VillageFixture().use { v ->
        val old = v.life.grandpa
        try {
            // Setting the flag alone changes nothing visible; the flush runs the posted rebuild
            // that disposes the old grandpa and creates an unstarted one.
            Platform.ignoreActors.value = true
            v.land.threadController.flush()
            assertTrue(old.isDisposed)
            assertNotSame(old, v.life.grandpa)
            assertNull(v.life.grandpa.script)
        } finally {
            Platform.ignoreActors.value = false
        }
        // With the flag cleared, the next flush starts the actors again.
        v.land.threadController.flush()
        assertTrue(v.life.picked(), "actors started")
        // A detached part rebuilds and starts nothing.
        v.land.detach()
        val gone = v.life.grandpa
        try { Platform.ignoreActors.value = true; v.land.threadController.flush() } finally { Platform.ignoreActors.value = false }
        v.land.threadController.flush()
        assertSame(gone, v.life.grandpa)
    }

    @Test
    fun shotsPoseEveryActorOnAFrozenFrame() {
        // Screenshot mode is set before the fixture is built, since shots are only taken in it.
        Platform.isScreenshotMode = true
        try {
            VillageFixture().use { v ->
                val life = v.life
                // Spot 34 is read before the shot, for the position check below.
                val spot34 = life.sceneMap.getSpot(34)
                life.interactionController.applyShot("village_summer")
                v.tick(1000)
                assertEquals("bench/bench_sleep_start", track(life.grandpa).animationName)
                // After 1000 ms of ticking the time is still exactly 2 s: the shot's pose is
                // frozen.
                assertEquals(2f, track(life.grandpa).trackTime, 0.001f)
                assertEquals(spot34.x - 45f, life.grandpa.worldX)
                assertEquals("idle/lie_default", track(life.dog).animationName)
                assertEquals("idle/tree_idle", track(life.cat).animationName)
                assertEquals("pasture/default_head_pinching_grass", track(life.cow).animationName)

                life.interactionController.applyShot("village_new_year")
                v.tick(1000)
                assertTrue(GlobalFlags.isShotMode)
                assertFalse(life.snowman!!.isPlaying())
                assertFalse(life.tree.isVisible)
                // Only zone 1's light is off in the new-year shot.
                assertEquals(listOf(true, false, true, true), v.land.zoneManager.zones.map { it.light.isOn })
                assertEquals(60f, v.land.weatherEffects.intensity)
                assertEquals("winter2", life.grandpa.spineObject.skeleton.skin)
                // Frame 124 at 30 fps, about 4.13 s.
                assertEquals(124 / 30f, track(life.grandma).trackTime, 0.001f)
            }
        } finally {
            Platform.isScreenshotMode = false
            GlobalFlags.isShotMode = false
            Viewport.rightX = 1280f
        }
    }

    @Test
    fun tracksStartTheirScriptsAndSetTheMixer() = quiet { v ->
        val mixer = v.land.soundContext.soundManager.mixer
        val ic = v.life.interactionController
        // The winter track starts four scripts at once and sets the mixer to full band at volume
        // 0.16.
        v.startedNow("grandpa: GrandpaSki", "dog: TimedTask", "cat: YawningScript", "horse: WalkTask") { ic.applyTrack("winter") }
        assertFalse(mixer.isLowPass)
        assertEquals(0.16f, mixer.volume)
        // Grandpa's jump comes later in the winter track: not yet at 2.6 s, started by 2.8 s.
        v.tick(2600)
        assertFalse(v.logged("JumpTask started"))
        v.tick(200)
        assertTrue(v.logged("grandpa: JumpTask started"))
        v.startedNow("grandpa: FishingScene", "grandma: BenchActor", "dog: TreeTask", "cow: GrazeTask") { ic.applyTrack("summer") }
        v.startedNow("grandpa: AutumnTask", "grandma: GrandmaMilkCow", "cat: TreeCatchBirdScript", "dog: BenchTask") { ic.applyTrack("autumn") }
        // Autumn turns the low pass on.
        assertTrue(mixer.isLowPass)
    }
}
