package village

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import dog.FetchBehavior
import events.EventSource
import rs.lib.mp.pixi.KeyEvent
import scene.Viewport
import village.grandpa.DogFetchScene
import village.grandpa.FishingScene
import village.grandpa.GrandpaBench

class GrandpaScenesTwoTest {
    private val VillageFixture.grandpa get() = host.life.grandpa

    private fun VillageFixture.after(mark: Int, text: String) = lines.drop(mark).any { it.contains(text) }

    /** Ticks in steps of a second until [text] is logged after [mark] or [ms] have passed. */
    private fun VillageFixture.tickUntil(mark: Int, text: String, ms: Long): Boolean {
        var t = 0L
        while (!after(mark, text) && t < ms) {
            tick(1000)
            t += 1000
        }
        return after(mark, text)
    }

    /** [start] (an event, or a key) starts [scene]; it plays [anims] and finishes within [ms], leaving grandpa free. */
    private fun VillageFixture.plays(scene: String, ms: Long, vararg anims: String, start: () -> Unit) {
        val mark = lines.size
        start()
        assertTrue(after(mark, "grandpa: $scene started"), "starts $scene")
        val script = checkNotNull(grandpa.script)
        assertTrue(tickUntil(mark, "grandpa: $scene finished", ms), "$scene finishes")
        for (a in anims) assertTrue(after(mark, a), "$scene: $a")
        assertTrue(script.isFinished && grandpa.script !== script, "grandpa is free")
    }

    private fun VillageFixture.plays(event: String, scene: String, ms: Long, vararg anims: String) =
        plays(scene, ms, *anims) { assertTrue(event(event), "$event handled") }

    /** [event] starts a scene whose loaded [props] stay hidden until it uses them. */
    private fun VillageFixture.startsHiding(event: String, vararg props: String) {
        assertTrue(event(event), "$event handled")
        for (p in props) assertFalse(host.life.container.getChildByName(p)!!.isVisible, "$p hidden till used")
    }

    /** Runs [start] and returns grandpa's x as the running scene ends. */
    private fun VillageFixture.endX(start: () -> Unit): () -> Float {
        var x = Float.NaN
        start()
        grandpa.script!!.onFinish.add { x = grandpa.worldX }
        return { x }
    }

    @Test
    fun fishCastsAndFishesToItsEnd() = VillageFixture().use { v ->
        // It ends with fishing_finish, or earlier when the cat is caught at his bucket while he sleeps.
        lateinit var end: () -> Float
        v.plays("FishingScene", 230000, "grandpa: track 0 fishing_start") { end = v.endX { v.event("fish") } }
        // After fishing_finish he walks to spot 2 and stands there through the wait.
        if (v.logged("grandpa: track 0 fishing_finish")) assertEquals(v.host.life.sceneMap.getSpot(2).x, end(), 10f)
    }

    @Test
    fun fishingIsWinterFishingInTheWinterLocation() = VillageFixture().use { v ->
        assertTrue(v.event("fish"))
        assertTrue(v.grandpa.script is FishingScene)
        v.host.landscape.setSeason("winter")
        val mark = v.lines.size
        assertTrue(v.event("fish"))
        assertTrue(v.after(mark, "grandpa: WinterFishingScene started"))
    }

    @Test
    fun winterFishingWalksOutDrillsAndFishesToItsEnd() = VillageFixture().use { v ->
        v.host.landscape.setSeason("winter")
        v.plays("WinterFishingScene", 260000, "grandpa: track 0 winter_fishing/drill_hole", "grandpa: track 0 winter_fishing/start_2") {
            val mark = v.lines.size
            assertTrue(v.event("fish"))
            // Placed at spot 18, he walks to spot 40 and starts drilling there at once (no 40 s wait).
            assertTrue(v.tickUntil(mark, "grandpa: track 0 winter_fishing/start", 20000))
            val ice = v.host.life.sceneMap.getSpot(40)
            assertEquals(ice.x, v.grandpa.worldX, 6f)
            assertEquals(ice.z, v.grandpa.worldZ, 1f)
        }
    }

    @Test
    fun theGoldenFishTargetCatchesTheGoldFishAtOnce() = VillageFixture().use { v ->
        val mark = v.lines.size
        v.host.life.interactionController.applyTrack("summer")
        val scene = v.grandpa.script as FishingScene
        assertEquals("goldenFish", scene.fishingTarget)
        v.tick(1000)
        val entry = v.grandpa.spineObject.state.getCurrent(0)!!
        assertEquals("fishing_success", entry.animationName)
        assertTrue(entry.trackTime >= 110 / 30f, "the golden catch starts 110 frames in")
        assertEquals("gold_fish", v.grandpa.spineObject.getAttachment("fish"))
        assertFalse(v.after(mark, "grandpa: track 0 fishing_start"))
    }

    @Test
    fun spadeDigsWithSoundsToItsEnd() = VillageFixture().use { v ->
        v.plays("GrandpaDigging", 240000, "grandpa: track 0 diging/dig", "sound: shovel.ogg") {
            v.startsHiding("spade", "chest", "shovel", "diging_add")
        }
        // Placed at once (start mode 1), he stands where he digs, at either dig spot: in the village.
        repeat(8) { v.grandpa.runTree(1); assertTrue(kotlin.math.abs(v.grandpa.worldX) < Viewport.rightX) }
    }

    @Test
    fun dogPlayThrowsTheStickTheDogFetchesItAndIsPetted() = VillageFixture().use { v ->
        v.host.landscape.setHour(12f)
        // Each round is a throw or, at random, a sausage, so a game of sausages alone is played again.
        var mark: Int
        var games = 0
        do {
            mark = v.lines.size
            v.plays("DogFetchScene", 320000, "dog: FetchBehavior started", "grandpa: track 0 dog/pet_the_dog") {
                v.startsHiding("dog_play", "stick", "sosiska")
            }
        } while (!v.after(mark, "grandpa: track 0 dog/throw_stick") && ++games < 5)
        assertTrue(v.after(mark, "grandpa: track 0 dog/throw_stick"))
        assertTrue(v.after(mark, "dog: track 2 idle/tracks/head_stick"))
    }

    @Test
    fun keyEightPlaysWithTheDogAndItsScript() = VillageFixture().use { v ->
        v.plays("GrandpaDogPlay", 60000, "dog: DogScript started", "grandpa: track 0 dog/sosiska", "dog: track 0 scene/eat/sausage") {
            v.host.landscape.keyEvent(KeyEvent(0, 8))
        }
    }

    /** Starts the fetch game and ticks until the dog waits ready for grandpa's next throw. */
    private fun VillageFixture.fetchReady(): DogFetchScene {
        assertTrue(event("dog_play"))
        val scene = grandpa.script as DogFetchScene
        var t = 0
        while ((host.life.dog.currentScript as? FetchBehavior)?.isFetchReady() != true && t++ < 900) tick(33)
        return scene
    }

    @Test
    fun anEndRequestEndsTheFetchGameWithNothingMoreForTheDog() = VillageFixture().use { v ->
        v.host.landscape.setHour(12f)
        val sent = ArrayList<String>()
        val listener = object : EventSource.EventListener {
            override fun onEvent(o: Any?) { sent.add((o as EventSource.DogEvent).name) }
        }
        // Asked to end while the dog waits ready, and when another dog script cuts the dog's fetch.
        for (end in listOf<(DogFetchScene) -> Unit>({ it.endRequested = true }, { assertTrue(v.event("dog")) })) {
            val scene = v.fetchReady()
            for (e in listOf("jump", "sausage", "go_to_initial", "throwover_start", "pet")) EventSource.main.subscribe("dog_fetch_$e", listener)
            end(scene)
            v.tick(30000)
            EventSource.main.unsubscribe(listener)
            assertTrue(scene.isFinished, "the game ends")
            assertEquals(emptyList<String>(), sent, "no throw, sausage or pet after the end")
        }
    }

    @Test
    fun eachSausageIsHandedFromTheSlotAndGoesOnceEaten() = VillageFixture().use { v ->
        v.host.landscape.setHour(12f)
        val scene = v.fetchReady()
        val prop = scene.sausageSprite!!
        val ready = { (v.host.life.dog.currentScript as FetchBehavior).isFetchReady() }
        fun tickWhile(cond: () -> Boolean) {
            var t = 0
            while (cond() && t++ < 900) {
                v.tick(33)
                val slot = v.grandpa.spineObject.getSlotColorTransform("sosiska")?.get(3)
                assertFalse(slot == 1f && prop.isVisible, "slot or prop, never both")
            }
        }
        // Given as his idle gives it, the dog walks up and eats it: it is not shown again.
        scene.commandQueue.add(0, scene.SausageAction())
        EventSource.main.post(EventSource.DogEvent("dog_fetch_sausage", scene))
        tickWhile { !ready() }
        assertFalse(prop.isVisible, "eaten")
        // Two more in a row, the dog not taking them: the second is handed from the slot again.
        val last = scene.SausageAction()
        scene.commandQueue.insertAll(0, listOf(scene.SausageAction(), last))
        tickWhile { !last.isCompleted() }
        assertTrue(last.isCompleted() && prop.isVisible)
    }

    @Test
    fun benchVariantsPickTheirActivity() = VillageFixture().use { v ->
        val starts = listOf("guitar/guitar_start", "balalayika/balalayka_start", "reading/book_start")
        for ((event, track) in listOf("bench" to null, "guitar" to starts[0], "balalayka" to starts[1], "book" to starts[2])) {
            val mark = v.lines.size
            assertTrue(v.event(event))
            assertTrue(v.after(mark, "grandpa: GrandpaBench started"))
            assertTrue(v.tickUntil(mark, "grandpa: track 0 bench/bench_sit", 30000), "$event sits")
            v.tick(3000)
            for (s in starts) assertEquals(s == track, v.after(mark, "grandpa: track 0 $s"), "$event: $s")
        }
        // A fright over the book keeps him on the seat.
        val bench = v.grandpa.script as GrandpaBench
        val seat = v.grandpa.worldZ
        bench.commandQueue.add(0, bench.BookFearTrack())
        v.tick(8000)
        assertTrue(v.logged("grandpa: track 0 reading/reaction_fear"))
        assertEquals(seat, v.grandpa.worldZ, 1f)
        // The balalaika gives up after 30 s: finish, get up, home.
        v.plays("balalayka", "GrandpaBench", 90000, "balalayika/balalayka_finish", "grandpa: track 0 bench/bench_sit")
    }

    @Test
    fun benchSitsIdlesAndGetsUp() = VillageFixture().use { v ->
        // Sits, idles or naps until the time is up (or the dog comes to play), then gets up.
        v.plays("bench", "GrandpaBench", 240000, "grandpa: track 0 bench/bench_sit")
    }

    @Test
    fun cupIsDrunkOnTheBench() = VillageFixture().use { v ->
        v.plays("cup", "GrandpaCoffee", 240000, "grandpa: track 0 bench/bench_sit", "grandpa: track 0 coffee/")
    }

    @Test
    fun mushroomsArePickedIntoTheBasket() = VillageFixture().use { v ->
        v.plays("mushroom", "GrandpaMushrooms", 180000, "grandpa: track 0 pluck_the_mushroom/")
    }

    @Test
    fun rainSendsHimFromTheCupAndTheMushroomsHomeAtARun() = VillageFixture().use { v ->
        for ((event, scene, prop) in listOf(Triple("cup", "GrandpaCoffee", "cup_of_coffee"), Triple("mushroom", "GrandpaMushrooms", "basket"))) {
            val mark = v.lines.size
            lateinit var end: () -> Float
            v.plays(scene, 120000, "grandpa: track 0 home_in") {
                end = v.endX { v.startsHiding(event, prop) }
                v.tick(20000)
                v.host.landscape.setRain(true)
            }
            val lines = v.lines.drop(mark)
            val run = lines.indexOfFirst { it.contains("grandpa: track 0 run/") }
            assertTrue(run in 0 until lines.indexOfFirst { it.contains("grandpa: track 0 home_in") }, "$scene: runs, then goes in")
            assertEquals(v.host.life.sceneMap.getSpot(2).x, end(), 10f, "$scene: in at spot 2")
            v.host.landscape.setRain(false)
        }
    }

    @Test
    fun skiCrossesOnSkisAndBackAndEnds() = VillageFixture().use { v ->
        v.host.landscape.setSeason("winter")
        v.plays("GrandpaSki", 150000, "grandpa: track 0 ski/") {
            assertTrue(v.event("ski"))
            assertEquals(Viewport.rightX + 45f, kotlin.math.abs(v.grandpa.worldX), 1f, "from just off the screen")
        }
        assertTrue(kotlin.math.abs(v.grandpa.worldX) > 760f, "he ends past an end of the route")
    }

    @Test
    fun scytheMowsLinesBackAndForth() = VillageFixture().use { v ->
        val xs = ArrayList<Float>()
        v.plays("MowingScene", 240000, "grandpa: track 0 mow/mow_start2", "grandpa: track 0 mow/mow_finish2") {
            v.startsHiding("scythe", "mower")
            repeat(60) { v.tick(1000); xs.add(v.grandpa.worldX) }
        }
        assertTrue(xs.max() - xs.min() > 100f, "he mows along")
        assertTrue(xs.zipWithNext().any { (a, b) -> b < a } && xs.zipWithNext().any { (a, b) -> b > a }, "both ways")
    }

    @Test
    fun thePickerFeedsTheChickensFromTheBenchWhenTheFlockPecksThere() = VillageFixture().use { v ->
        v.host.landscape.setHour(12f)
        v.host.life.chickenFlock.feed(34)
        val mark = v.lines.size
        assertTrue(v.tickUntil(mark, "grandpa: GrandpaBenchChickenFeedScene started", 900000))
        assertTrue(v.tickUntil(mark, "grandpa: GrandpaBenchChickenFeedScene finished", 200000))
        assertTrue(v.after(mark, "grandpa: track 0 bench/bench_idle_feed_chicken"))
    }
}
