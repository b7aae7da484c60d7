/*
 * Runs the village's life layer: animated scenery objects, the villagers, the animals, a tractor
 * and a chicken flock. The calls come in a set order. doInit creates the spine manager id and
 * subscribes to the ignore-actors flag. The preload task fills the door, well, stump, tree and
 * optional snowman fields, and doAfterAttach builds the controllers, attaches the scenery and
 * subscribes to context, sky and weather changes. doDetach undoes the attach, and doDispose
 * releases the preloaded spine objects and the manager. While the part is attached, wind speed
 * drives the tree and storm animations, rain adds an effect, and named special events or key codes
 * start actor scripts.
 */
package village.life

import ixritix.IxriTix
import app.grandma.Grandma
import app.grandma.GrandmaPlayCat
import bench.BenchController
import cat.behavior.Cat
import chicken.ChickenFlock
import controller.DoorController
import cow.Cow
import dog.Dog
import events.EventSource
import village.grandpa.GrandpaActor
import village.grandpa.GrandpaArtistScene
import village.grandpa.GrandpaDigging
import village.grandpa.MowingScene
import grid.GridController
import horse.Horse
import landscapecontext.LandscapeContextDelta
import landscapes.ViewBounds
import mathutil.MathUtil
import mathutil.Tint
import pig.Pig
import platform.Platform
import rs.core.event.DeltaEvent
import rs.core.log
import rs.core.task.Task
import rs.core.task.TaskGroup
import rs.lib.mp.gl.actor.ActorHelper
import rs.lib.mp.gl.actor.ScreenActor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.KeyEvent
import rs.lib.mp.spine.SpineObject
import scene.SceneMap
import spinemanager.SpineManager
import spinemanager.SpineManagerFactory
import spineruntime.SpineSystem
import tractor.Tractor
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign

class VillageLifePart(landscape: VillageLandscape, path: String) : ViewBounds(landscape, path) {
    /**
     * Created by the runtime bridge in doInit and reset to zero in doDispose before the manager is
     * destroyed.
     */
    var spineManagerId: Long = 0L
        private set
    lateinit var grandpa: GrandpaActor
    lateinit var grandma: Grandma
    lateinit var dog: Dog
    lateinit var cat: Cat
    lateinit var horse: Horse
    lateinit var cow: Cow
    lateinit var pig: Pig
    /**
     * Unlike the other actors it is reached only through this class, through startAllActors,
     * disposeControllers and the "tractor" event.
     */
    private lateinit var tractor: Tractor

    lateinit var tree: IxriTix
    var leftShadow: IxriTix? = null
    var rightShadow: IxriTix? = null
    private var door: SpineObject? = null
    private var well: SpineObject? = null
    private var stump: SpineObject? = null

    var treeSpine: SpineObject? = null
        private set
    private var treeAdd: SpineObject? = null
    var snowman: SpineObject? = null

    lateinit var chickenFlock: ChickenFlock
    lateinit var doorController: DoorController
    lateinit var benchController: BenchController

    /**
     * Creates the actors and loads and attaches every scenery spine object, so each lifecycle step
     * below goes through it.
     */
    private val spineRegistry = SpineRegistry(this)
    val registry: SpineRegistry get() = spineRegistry
    val effects = EventSource()
    var hotspots = Hotspots(this)
        private set
    /**
     * Lazy, so the manager is built the first time doInit pauses or unpauses it, and never before.
     */
    val spineManager: SpineManager by lazy { SpineManagerFactory.create(stage) }
    private val landscapeController = LandscapeController(landscape)
    val frontIndices = listOf(24, 5, 0, 23, 1, 21, 22)
    val backIndices = listOf(39, 38, 37, 43, 15, 11, 42, 29, 30, 31, 32)
    val gridController = GridController(this)
    /**
     * The storm animation last set on track 0 of tree_add, or empty when no storm band is active.
     * onSkyChange compares against it so that the same looping animation is not restarted on every
     * sky change.
     */
    private var lastStormAnimation = ""
    val interactionController = VillageShotController(this)

    /** Whether taps on the villagers change their outfits. */
    var isInteractive: Boolean = true

    /**
     * Reads through the landscape controller, so it reflects the last update() call rather than
     * being recomputed here.
     */
    val sceneMap: SceneMap get() = landscapeController.sceneMap

    /**
     * The constructor takes a VillageLandscape, so this cast always succeeds.
     */
    val villageLandscape: VillageLandscape get() {
        return landscape as VillageLandscape
    }

    /**
     * Computed anew on each read from the current season, with one tint for winter and another for
     * every other season.
     */
    val seasonTint: Tint get() {
        return if (landscapeView.model.season.value == "winter") {
            Tint(0f, 0f, 128f/255f, 35f/255f)
        } else {
            Tint(0f, 0f, 0f, 70f/255f)
        }
    }

    fun updateSceneMap() {
        landscapeController.update()
    }

    /**
     * Assigns every lateinit actor field. It must run before startAllActors, disposeControllers or
     * doSpecialEvent touch those fields.
     */
    private fun loadControllers() {
        chickenFlock = ChickenFlock(landscapeView)
        grandpa = spineRegistry.createGrandpa()
        grandma = spineRegistry.createGrandma()
        dog = spineRegistry.createDog()
        horse = spineRegistry.createHorse()
        cow = spineRegistry.createCow()
        pig = spineRegistry.createPig()
        cat = spineRegistry.createCat()
        tractor = spineRegistry.createTractor()
    }

    private fun onAttachHook() {
    }

    /**
     * Each actor is disposed only when it is not yet disposed, so detach and an ignore-actors
     * rebuild can both reach here without disposing anything twice. The chicken flock is disposed
     * unconditionally.
     */
    private fun disposeControllers() {
        chickenFlock.dispose()
        if (!dog.isDisposed()) dog.dispose()
        if (this::cat.isInitialized && !cat.isDisposed()) cat.dispose()
        if (!horse.isDisposed()) horse.dispose()
        if (!cow.isDisposed()) cow.dispose()
        if (!pig.isDisposed()) pig.dispose()
        if (!tractor.isDisposed()) tractor.dispose()
        if (this::grandma.isInitialized && !grandma.isDisposed()) grandma.dispose()
        if (!grandpa.isDisposed()) grandpa.dispose()
    }

    private fun disposeSpine(spine: SpineObject?) {
        if (spine == null || spine.isDisposed()) return
        spine.dispose()
    }

    /**
     * Every loader callback stores its result in a field that doAfterAttach reads later, and
     * checkNotNull fails the load when a required object is missing. The snowman is loaded only
     * when it was built recently or in screenshot or test mode, and it may be stored as null.
     */
    override fun doCreatePreloadTask(): Task {
        val group = TaskGroup()
        group.add(spineRegistry.loadDoor { door = checkNotNull(it) })
        group.add(spineRegistry.loadWell { well = checkNotNull(it) })
        group.add(spineRegistry.loadStump { stump = checkNotNull(it) })
        group.add(spineRegistry.loadTree { treeSpine = checkNotNull(it) })
        group.add(spineRegistry.loadTreeAdd { treeAdd = checkNotNull(it) })
        if (isSnowmanBuildRecent() || Platform.isScreenshotMode || Platform.isTestMode) {
            group.add(spineRegistry.loadSnowman { snowman = it })
        }
        group.start()
        return group
    }

    /**
     * The order is fixed. Door and bench controllers come first and loadControllers runs before
     * startAllActors, so the lateinit actors exist when they are started. The scenery is attached
     * before onSkyChange(null) applies the current wind to the tree.
     */
    override fun doAfterAttach() {
        log("[${info.id}] === LifePart.doAfterAttach()")
        ActorHelper.setup(container)
        landscapeController.update()
        gridController.attach(landscapeView)
        // Cleared so that the storm animation for the current wind is set again after a reattach.
        lastStormAnimation = ""
        landscape.context.onChange.add(::onLandscapeContextChange)
        landscape.view.sky.onChange.add(::onSkyChange)
        landscape.view.model.weather.onChange.add(::onWeatherChange)
        doorController = DoorController(checkNotNull(door), landscapeView)
        benchController = BenchController(landscapeView)
        loadControllers()
        // In test mode, screenshot mode or while actors are ignored, the actors are created but
        // not started.
        if (!Platform.ignoreActors.value && !Platform.isTestMode && !Platform.isScreenshotMode) {
            startAllActors()
        }
        spineRegistry.attachWell(checkNotNull(well))
        spineRegistry.attachStump(checkNotNull(stump))
        tree = spineRegistry.attachTree(checkNotNull(treeSpine))
        spineRegistry.attachTreeAdd(checkNotNull(treeAdd))
        if (isSnowmanBuildRecent() || ignoreActors) {
            spineRegistry.attachSnowman(snowman)
        }
        onSkyChange(null)
        if (Platform.isDebugMode) {
            onAttachHook()
        }
        log("[${info.id}] === ~LifePart.doAfterAttach()")
    }

    /**
     * Each preloaded spine object is first taken out of its holder. That lets it survive
     * container.disposeChildren and be attached again later; doDispose disposes it.
     */
    override fun doDetach() {
        log("[${info.id}] === LifePart.doDetach()")
        doorController.dispose()
        hotspots.dispose()
        removeSpineChild(container.getChildByName("door_spn"), door)
        removeSpineChild(container.getChildByName("well_spn"), well)
        removeSpineChild(container.getChildByName("stump_spn"), stump)
        removeSpineChild(container.getChildByName("tree_spn"), treeSpine)
        removeSpineChild(container.getChildByName("tree_add_spn"), treeAdd)
        leftShadow?.dispose()
        leftShadow = null
        rightShadow?.dispose()
        rightShadow = null
        // the snowman is only detached when it is still inside its own container
        var snowManParent = container.getChildByNameOrNullRecursive("snowman_spn")
        // If the snowman has been moved to another parent, it is left there and only the
        // container's own children are disposed.
        if (snowman?.parent == snowManParent) removeSpineChild(snowManParent, snowman)
        container.disposeChildren()
        disposeControllers()
        // Bound references to the same function on the same receiver are equal in Kotlin, so these
        // calls remove the listeners added in doAfterAttach.
        landscape.context.onChange.remove(::onLandscapeContextChange)
        landscape.view.sky.onChange.remove(::onSkyChange)
        landscape.view.model.weather.onChange.remove(::onWeatherChange)
        effects.cancelAll()
        effects.dispose()
        log("[${info.id}] === ~LifePart.doDetach()")
    }

    /**
     * Runs a second time only to throw. The id is zeroed before the runtime's consistency check
     * and the destruction of the manager it names.
     */
    override fun doDispose() {
        log("[${info.id}] === LifePart.doDispose()")
        if (isDisposed) {
            throw IllegalStateException("LifePart is already disposed")
        }
        disposeSpine(door)
        disposeSpine(well)
        disposeSpine(stump)
        disposeSpine(treeSpine)
        disposeSpine(treeAdd)
        disposeSpine(snowman)
        spineManager.dispose()
        // Pairs with the subscription made in doInit.
        Platform.ignoreActors.remove(::onIgnoreActorsChange)
        super.doDispose()
        val id = spineManagerId
        spineManagerId = 0L
        check(SpineSystem.runtime.checkConsistency(id))
        SpineSystem.runtime.bridge.destroySpineManager(id)
        log("[${info.id}] === ~LifePart.doDispose()")
    }

    private fun onLandscapeContextChange(e: DeltaEvent?) {
        // Assumes every event on this channel is a non-null DeltaEvent carrying a
        // LandscapeContextDelta; any other value makes the cast throw.
        val delta = (e as DeltaEvent).delta as LandscapeContextDelta
        // The flock is refreshed only when the whole context or the season changed.
        if (delta.all || delta.season) {
            chickenFlock.update()
        }
    }

    override fun doInit() {
        spineManager.setPaused(isPaused)
        spineManagerId = SpineSystem.runtime.bridge.createSpineManager(info.id)
        Platform.ignoreActors.add(::onIgnoreActorsChange)
    }

    override fun doPlay(isPlay: Boolean) {
        spineManager.setPaused(!isPlay)
    }

    override fun doKeyEvent(e: KeyEvent) {
        // Only events whose action is 0 are handled.
        if (e.action != 0) return
        // Each listed key code maps to a special-event name that doSpecialEvent dispatches. Any
        // other code does nothing.
        when (e.keyCode) {
            31 -> specialEvent("test_cat")
            32 -> specialEvent("test_dog")
            35 -> specialEvent("test_grandpa")
            36 -> specialEvent("test_horse")
            41 -> specialEvent("test_grandma")
            51 -> specialEvent("test_cow")
            8 -> specialEvent("1")
            9 -> specialEvent("2")
            10 -> specialEvent("3")
            11 -> specialEvent("4")
        }
    }

    override fun doSpecialEvent(name: String?): Boolean {
        // The actors are lateinit and created only on attach, so events sent while detached are
        // rejected.
        if (!isAttached) return false
        if (name == null) return false
        // Any name listed here returns true, even when the action itself waits until the actor
        // loads. Unknown names return false.
        when (name) {
            "snowman" -> grandpa.runSnowman(3) { }
            "sunbathe" -> grandpa.runSunbathe(1)
            "artist" -> grandpa.runScript(GrandpaArtistScene(grandpa))
            "bucket" -> grandpa.playAnimation("bucket")
            "guitar" -> grandpa.runBenchActivity(1, 1)
            "test_cat" -> { if (this::cat.isInitialized) cat.runWhenLoaded { cat.runTest() } }
            "test_cow" -> cow.runWhenLoaded { cow.runTest() }
            "test_dog" -> dog.runWhenLoaded { dog.runTest() }
            "tractor" -> {
                tractor.runWhenLoaded { tractor.runDrive(1) }
            }
            "test_grandma" -> grandma.runWhenLoaded { grandma.runTest() }
            "test_grandpa" -> grandpa.runWhenLoaded { grandpa.runTest() }
            "scythe" -> grandpa.runScript(MowingScene(grandpa))
            "sleigh" -> grandpa.runSleigh(1)
            "grandma_cat_play" -> {
                // The nested loadThen calls make playCatInteraction run only after both cat and
                // grandma have loaded. The same pattern is used for patty_cake and for "1".
                cat.loadThen { grandma.loadThen { grandma.playCatInteraction(1) } }
            }
            "tamburin" -> grandpa.runTamburin(1)
            "patty_cake" -> grandpa.loadThen { grandma.loadThen { grandpa.runPattyCake(1) } }
            "1" -> {
                log("1")
                grandpa.loadThen { dog.loadThen { grandpa.playWithDog(1) } }
            }
            "2" -> {
                log("2")
                grandma.loadThen {
                    if (cat.canHandle("play_cat_grandma")) {
                        grandma.runScript(GrandmaPlayCat(grandma))
                    }
                }
            }
            "axe" -> grandpa.playAnimation("axe")
            "cat" -> cat.runWhenLoaded { cat.runRandom() }
            "cow" -> cow.runRandom()
            "cup" -> grandpa.runCup(3)
            "dog" -> {
                if (this::dog.isInitialized) dog.runRandom()
            }
            "ski" -> grandpa.runSki(1)
            "book" -> grandpa.runBenchActivity(3, 1)
            "cart" -> {
                // Winter picks scenario 4 or 5 at random, and every other season picks 2 or 3.
                val scenarios = if (landscapeView.model.season.value == "winter") listOf(4, 5) else listOf(2, 3)
                horse.runScenario(scenarios.random(), true)
            }
            "duck" -> grandpa.runSwim(true)
            "fish" -> grandpa.runWhenLoaded { grandpa.runFish(1) }
            "kite" -> grandpa.runKite()
            "milk" -> grandma.runMilk(2)
            "mona" -> grandma.runMona(3) { grandpa.runScript(GrandpaArtistScene(grandpa).apply { setDelay(1) }) }
            "swim" -> grandpa.runSwim(false)
            "tree" -> grandpa.runTree(1)
            "yoga" -> grandpa.runYoga(1)
            "bench" -> grandpa.runBenchActivity(0)
            "horse" -> {
                // Picks scenario 0, 1 or 6 at random.
                val variants = mutableListOf(0, 1, 6)
                horse.runScenario(variants.random(), true)
            }
            "spade" -> {
                grandpa.runScript(GrandpaDigging(grandpa).apply { setStartMode(1) })
            }
            "turns" -> grandpa.runTurns()
            "grandma" -> grandma.runWhenLoaded { grandma.chooseBehavior() }
            "balalayka" -> grandpa.runBenchActivity(2, 1)
            "snowball" -> grandpa.loadThen { grandpa.runSnowball(1) }
            "mushroom" -> grandpa.runMushroom(1)
            "dog_play" -> grandpa.loadThen { grandpa.runDogPlay(dog, 3) { } }
            "thinking" -> grandpa.playAnimation("thinking", 1)
            "workout" -> grandpa.runWorkout(1)
            "pig_chase" -> grandpa.runPigChase()
            "test_horse" -> horse.runWhenLoaded { horse.runTest() }
            "skating" -> grandpa.playAnimation("skating", 1)
            else -> return false
        }
        return true
    }

    // true when the snowman was built less than a week ago
    private fun isSnowmanBuildRecent(): Boolean {
        // The stored timestamp is subtracted from the model moment's time, and a difference
        // exactly at the limit still counts. A stored time later than the moment gives a negative
        // difference, which also counts as recent.
        return landscapeView.model.moment.timeMs - landscape.storage.getTimestamp("snowman_build_timestamp") <= 604800000L
    }

    /**
     * Does nothing when the holder is not a ScreenActor, is already disposed, or there is no
     * child. Otherwise the holder's content is replaced with an empty DisplayObject, so it no
     * longer refers to the removed spine.
     */
    private fun removeSpineChild(holder: DisplayObject?, child: SpineObject?) {
        val spinContainer = holder as? ScreenActor ?: return
        if (!spinContainer.isDisposed() && child != null) {
            spinContainer.removeChild(child);
            spinContainer.content = DisplayObject()
        };
    }

    private fun onWeatherChange(value: Any?) {
        if (landscapeView.model.weather.sky.precipitation.isRain()) {
            // The contains check keeps repeated weather changes during rain from adding a second
            // "rain" event.
            if (!effects.contains("rain")) {
                effects.add(
                    EventSource.DogEvent(
                        "rain",
                        null
                    ), 8000
                )
            }

        } else {
            effects.remove("rain")
        }
    }

    fun onIgnoreActorsChange(ignore: Boolean) {
        // The work is posted to the renderer thread so actors are disposed and rebuilt there. When
        // ignore is true the actors are recreated but not started. When it is false the existing ones
        // are started. A detached part has no actors to rebuild or start: attaching creates them.
        renderer.getThreadController().post {
            if (!isAttached) return@post
            if (ignore) {
                // The old actors are released before loadControllers overwrites the lateinit
                // fields with new ones.
                disposeControllers()
                loadControllers()
            } else {
                startAllActors()
            }
        }
    }

    /**
     * The registry is started before any actor.
     */
    private fun startAllActors() {
        spineRegistry.start()
        dog.start()
        cow.start()
        horse.start()
        tractor.start()

        grandma.start()

        cat.start()
        chickenFlock.start()
    }

    companion object {
        /**
         * Shared by every instance. Besides the platform flags, it is the only extra condition for
         * attaching the snowman in doAfterAttach.
         */
        private var ignoreActors = false
        fun setIgnoreActors(v: Boolean) {
            ignoreActors = v
        }
    }

    private fun onSkyChange(e: DeltaEvent?) {
        // sign gives the wind direction and speed its size. The direction decides which way the
        // tree sways and which way the tree_add actor faces.
        val sign = sign(landscape.context.windSpeed)
        val speed = abs(landscape.context.windSpeed)
        // storm strength in 0..1, derived from the squared wind speed
        val weight = min(max(0.6125f * (speed * speed) / 137.8125f, 0.0f), 1.0f)
        // Without a tree, an animation state or an entry on track 1 nothing happens. If only
        // tree_add is missing, the sway is still applied.
        val treeSpine = this.treeSpine ?: return
        val treeState = treeSpine.getState() ?: return
        val treeTrack = treeState.getCurrent(1) ?: return
        // The alpha has the size of the weight and the opposite sign to the wind.
        treeTrack.setAlpha(-sign * weight)
        val screenActor = container.getChildByName("tree_add_spn") as? ScreenActor ?: return
        val treeAddSpine = this.treeAdd ?: return
        val state = treeAddSpine.getState() ?: return
        // A wind speed of zero gives direction 2, the same as a negative speed.
        screenActor.setDirection(if (sign > 0f) 1 else 2)

        var trackEntry = state.getCurrent(0)
        // The bands are: below 0.2 no storm, below 0.333 the first animation, below 0.666 the
        // second, and from there the third. The weight of 0.444 from the example above picks
        // "winter_storm_snow2" in winter and "autumn_storm_leaf2" otherwise.
        val anim = if (landscape.context.environment.season.value == "winter") {
            if (weight < 0.2f) "" else if (weight < 0.333f) "winter_storm_snow" else if (weight < 0.666f) "winter_storm_snow2" else "winter_storm_snow3"
        } else {
            if (weight < 0.2f) "" else if (weight < 0.333f) "autumn_storm_leaf" else if (weight < 0.666f) "autumn_storm_leaf2" else "autumn_storm_leaf3"
        }

        if (anim == "") {
            // The band is forgotten, so the storm is set again when the wind rises back into it.
            lastStormAnimation = ""
            if (trackEntry != null) {
                // Looping is switched off instead of clearing the track, so the current storm
                // animation plays to its end.
                trackEntry.setLoop(false)
            }
        }
        else if (lastStormAnimation != anim) {
            lastStormAnimation = anim
            trackEntry = state.setAnimation(0, anim, true)
        }

        if (trackEntry != null) {
            // The time scale is also applied to an entry that has stopped looping, so a fading
            // storm still follows the wind.
            trackEntry.setTimeScale(MathUtil.normalize(weight, 0.2f, 1.0f) * 1.2f + 0.35f)
        }
    }

}
