/*
 * Drives the village dog through a VillageFixture and checks it by reading the fixture's log lines
 * and the dog's live state. Each test builds its own fixture inside use, and starts work in one of
 * three ways: an event, a typed command, or a script run directly on the dog. It then advances the
 * simulated clock with tick and compares the log lines written after a recorded mark. clips lists
 * the track 0 animation names after a line index, and finished lists the dog's "finished" lines.
 * Taking the mark before the trigger keeps earlier lines out of each comparison.
 */
package village

import animal.behavior.DogPose
import animal.behavior.DogPose.LIE
import animal.behavior.DogPose.LIE_ON_PAWS
import animal.behavior.DogPose.SIT
import animal.behavior.DogPose.STAND
import dog.Dog
import dog.DogBehaviour
import dog.FetchBehavior
import dog.RoadRunBehavior
import events.EventSource
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import village.location.Location

class DogTest {
    /**
     * The script class names the dog may pick by itself; tests match javaClass.simpleName and the
     * started/finished log lines against this list, so a new pick must be added here too.
     */
    private val tasks = listOf("BenchTask", "TreeTask", "RoadRunBehavior", "TimedTask")

    /**
     * from is a line index, usually a lines.size taken before a trigger, so clips(5) skips the
     * first five lines before keeping only track 0 lines.
     */
    private fun VillageFixture.clips(from: Int = 0) =
        lines.drop(from).filter { it.startsWith("dog: track 0 ") }.map { it.removePrefix("dog: track 0 ") }

    /**
     * Matches any dog line ending in " finished", whatever the script, so callers filter further
     * by name.
     */
    private fun VillageFixture.finished() = lines.filter { it.startsWith("dog: ") && it.endsWith(" finished") }

    @Test
    fun dogEventRunsOneOfItsTasksToItsEnd() = VillageFixture().use { v ->
        assertTrue(v.event("dog"))
        // The event has already set the script, so it is read before any tick; `!!` fails the test
        // if the event set none.
        val task = v.host.life.dog.currentScript!!
        assertTrue(task.javaClass.simpleName in tasks, task.javaClass.simpleName)
        v.tick(90000)
        // Lying by the bench, the dog may be taken into a petting scene (DogScript) instead.
        assertTrue(task.isFinished && (!task.isCancelled || v.logged("dog: DogScript started")))
    }

    @Test
    fun testDogAndKey32GoThroughEveryPoseAndStandUp() = VillageFixture().use { v ->
        val order = listOf("sit/start", "lie/sit_to_default", "lie/default_to_on_paws", "lie/on_paws/end")
        // The mark is taken before the event so that only this event's clips are compared: sit,
        // lie, on paws, then end, after which the dog stands.
        val start = v.lines.size
        assertTrue(v.event("test_dog"))
        v.tick(12000)
        assertEquals(order, v.clips(start))
        assertTrue(v.logged("dog: TimedTask finished"))
        assertEquals(STAND, v.host.life.dog.pose)
        // A second mark isolates the key command's clips; the same four-clip order shows the key
        // starts the same task.
        val mark = v.lines.size
        v.host.command("key 32")
        v.tick(12000)
        assertEquals(order, v.clips(mark))
        // Two TimedTask finished lines in all, one per trigger.
        assertEquals(2, v.finished().count { it == "dog: TimedTask finished" })
    }

    @Test
    fun leftAloneTheDogLivesOnItsOwn() = VillageFixture().use { v ->
        v.tick(300000)
        val done = v.finished()
        assertTrue(done.size >= 3, done.toString())
        // tasks + "DogScript" builds a new five-name list; the prefix and suffix are stripped to
        // leave the class name.
        assertTrue(done.all { it.removePrefix("dog: ").removeSuffix(" finished") in tasks + "DogScript" }, done.toString())
    }

    @Test
    fun shotTracksGiveTheDogItsTask() {
        // Each season track is paired with the task it must start; a fresh fixture per pair keeps
        // one track's log from satisfying another's check.
        for ((track, task) in listOf("winter" to "TimedTask", "summer" to "TreeTask", "autumn" to "BenchTask")) {
            VillageFixture().use { v ->
                v.host.command("track $track")
                // Checked right after the command with no tick, so the track starts the task at
                // once.
                assertTrue(v.logged("dog: $task started"), track)
                v.tick(50000)
                assertTrue(v.logged("dog: $task finished") || v.logged("dog: DogScript started"), track)
            }
        }
    }

    @Test
    fun roadRunIsOneOfTheDogsOwnPicks() = VillageFixture().use { v ->
        val dog = v.host.life.dog
        // Re-posts the dog event up to 200 times until the random pick lands on RoadRunBehavior;
        // the cast on the next line fails the test if it never does.
        repeat(200) { if (dog.currentScript !is RoadRunBehavior) v.event("dog") }
        val run = dog.currentScript as RoadRunBehavior
        assertEquals(Location.Type.ROAD, dog.level)
        // The run starts at x = -100 on the road and ends past x = 100 with z unchanged, a
        // straight line along x.
        assertEquals(-100f, dog.worldX)
        val z = dog.worldZ
        v.tick(500)
        assertTrue(dog.worldX > -100f)
        assertEquals("run/default", v.clips().last())
        v.tick(3000)
        assertTrue(run.isFinished)
        assertTrue(dog.worldX > 100f)
        assertEquals(z, dog.worldZ)
        val mark = v.lines.size
        // Within 35 s after the run ends, a new dog script must have started, so the dog goes on
        // picking after a road run.
        v.tick(35000)
        assertTrue(v.lines.drop(mark).any { it.startsWith("dog: ") && it.endsWith(" started") }, "then its next pick")
    }

    @Test
    fun whatWaitsForALoadingDogRunsOnceItsSkeletonIsCopiedAndActive() = VillageFixture().use { v ->
        val life = v.host.life
        // A second Dog is built and added by hand to test load ordering apart from the village's
        // own dog.
        val dog = Dog(life.landscapeView)
        life.container.addChild(dog)
        dog.loadThen { it.activate() } // as the village loads each actor: the copy is posted to the next frame
        val ready = ArrayList<Boolean>()
        // The callback records whether, at the moment it runs, the skeleton is loaded and the dog
        // initialized.
        dog.runWhenReady { ready.add(dog.spineObject.isLoaded && dog.isInitialized) }
        // Nothing has run yet because the copy is posted to the next frame.
        assertTrue(ready.isEmpty())
        v.tick(33)
        // One 33 ms tick is enough; exactly one true means the callback ran once, after both
        // conditions held.
        assertEquals(listOf(true), ready)
    }

    @Test
    fun poseCommandPlaysTheTransitionsInOrderBeforeSettingThePose() = VillageFixture().use { v ->
        val dog = v.host.life.dog
        // Thirteen poses, including a LIE followed by LIE and several returns to STAND, so a
        // same-pose step and many transition paths are covered.
        val poses = listOf(LIE_ON_PAWS, SIT, LIE, LIE, LIE_ON_PAWS, LIE, STAND, SIT, STAND, LIE, SIT, LIE_ON_PAWS, STAND)
        val seen = ArrayList<DogPose>()
        // Queues each pose command followed by a callback that records the pose reached, then
        // calls finish; the queue decides when each runs.
        val script = object : DogBehaviour(dog) {
            override fun onActivate() {
                spawn()
                for (p in poses) {
                    enqueue(dog.poseCommand(p))
                    enqueueCallback { seen.add(dog.pose) }
                }
                // finish comes after the queuing, and all thirteen callbacks are later expected,
                // so finish here does not drop queued work.
                finish()
            }
        }
        val start = v.lines.size
        dog.runScript(script)
        v.tick(300)
        // After 300 ms the first transition is still playing, so the dog keeps its starting STAND
        // pose.
        assertEquals(STAND, dog.pose, "the pose is set only after its clips")
        v.tick(20000)
        assertTrue(script.isFinished)
        // seen equals poses, so each callback ran only after its pose was set.
        assertEquals(poses, seen)
        // Twelve clips for thirteen poses: each step plays one clip except the repeated LIE, which
        // plays none. For example, STAND to LIE_ON_PAWS plays lie/on_paws/start, and SIT to LIE
        // plays lie/sit_to_default.
        assertEquals(
            listOf(
                "lie/on_paws/start", "lie/on_paws/sit_end", "lie/sit_to_default", "lie/default_to_on_paws",
                "lie/on_paws_to_default", "lie/end", "sit/start", "sit/end", "lie/start", "lie/default_to_sit",
                "lie/on_paws/sit_start", "lie/on_paws/end",
            ),
            v.clips(start),
        )
    }

    @Test
    fun dogPlayRunsTheFetchOnTheDogsSideUntilGrandpaEndsIt() = VillageFixture().use { v ->
        val dog = v.host.life.dog
        assertTrue(v.event("dog_play"))
        val fetch = dog.currentScript as FetchBehavior
        assertTrue("stick" in dog.getAttachmentMap())
        var waited = 0
        // Polls in 100 ms steps until the fetch is ready; waited is shared with the later loop,
        // capping both waits together at 600 s.
        while (!fetch.isFetchReady() && waited < 30000) { v.tick(100); waited += 100 }
        assertTrue(fetch.isFetchReady())
        assertEquals("sit/start", dog.trackEntries[0]!!.animationName)
        assertFalse(dog.trackEntries[0]!!.loop, "the dog sits down once")
        while (fetch.isRunning && waited < 600000) { v.tick(1000); waited += 1000 }
        assertTrue(fetch.isFinished)
        // Only lines before the fetch's finished line count; if that line were absent, indexOf
        // would give -1 and take would throw.
        val played = v.lines.take(v.lines.indexOf("dog: FetchBehavior finished"))
        // Both throw_stick and sosiska lines count as throws.
        val throws = played.count { it == "grandpa: track 0 dog/throw_stick" || it == "grandpa: track 0 dog/sosiska" }
        assertTrue(throws >= 3, "the dog plays through grandpa's throws and sausages")
        // Sitting at its place, over 200 from grandpa, it first jumps for the stick or gets a sausage; near, it fetches.
        val catches = listOf("jump/default_head_stick", "scene/eat/sausage", "track 2 idle/tracks/head_stick_up")
        // The first catch-like line; the third entry is the near fetch, so the first must be a
        // jump or a sausage.
        val first = played.first { line -> catches.any { line.endsWith(it) } }
        assertTrue(first.endsWith(catches[0]) || first.endsWith(catches[1]), first)
        assertTrue(played.contains("grandpa: track 0 dog/pet_the_dog"), "and ends after the petting")
        assertFalse("stick" in dog.getAttachmentMap())
        assertFalse(dog.isStickEnabled())
    }

    @Test
    fun fetchEventsQueueTheirSequencesAndCatchAndFinishOnce() = VillageFixture().use { v ->
        val dog = v.host.life.dog
        // Events are posted straight to the main bus, as grandpa's side would post them, so this
        // test sets their order.
        val bus = EventSource.main
        v.event("dog_play")
        val fetch = dog.currentScript as FetchBehavior
        var catches = 0
        fetch.getEventDispatcher().add { catches++ }
        var waited = 0
        // Grandpa's scene ticks first in a frame: it sees the dog ready only in the next one.
        fun untilReady() { while (!fetch.isFetchReady() && waited < 30000) { v.tick(33); waited += 33 } }
        untilReady()
        bus.post(EventSource.DogEvent("dog_fetch_jump", this))
        // Readiness drops at once on post, with no tick in between.
        assertFalse(fetch.isFetchReady(), "not ready while a sequence runs")
        // Waits until the jump clip plays, so the catches below arrive while the dog is jumping
        // for the stick.
        while (!v.logged("dog: track 0 jump/default_head_stick") && waited < 30000) { v.tick(33); waited += 33 }
        bus.post(EventSource.DogEvent("dog_fetch_catch", this))
        bus.post(EventSource.DogEvent("dog_fetch_catch", this))
        assertEquals(1, catches, "the first catch while holding counts, repeats are absorbed")
        // Stick hold is 1 while the stick is caught and 0 once it is put down.
        assertEquals(1f, dog.getStickHold())
        untilReady()
        assertEquals(1, catches, "the jump's end is no second catch")
        assertTrue(v.logged("dog: track 2 idle/tracks/head_stick_down"), "the stick is put down")
        assertEquals(0f, dog.getStickHold())
        bus.post(EventSource.DogEvent("dog_fetch_sausage", this))
        // The first finish removes and disables the stick at once, but the fetch keeps running
        // until the queued sausage has played.
        bus.post(EventSource.DogEvent("dog_fetch_finish", this))
        assertFalse("stick" in dog.getAttachmentMap())
        assertFalse(dog.isStickEnabled())
        assertTrue(fetch.isRunning, "finish waits for the queued work")
        // A second finish, after which the fetch ends with a single finished line and the sausage
        // as its last clip.
        bus.post(EventSource.DogEvent("dog_fetch_finish", this))
        while (fetch.isRunning && waited < 30000) { v.tick(33); waited += 33 }
        assertTrue(fetch.isFinished)
        assertTrue(fetch.isFetchReady())
        assertEquals("scene/eat/sausage", v.clips().last())
        assertEquals(1, v.lines.count { it == "dog: FetchBehavior finished" })
    }
}
