/*
 * Drives the grandpa character in the village landscape. Each tick advances a shared walk state
 * and, when no script is running, picks a scripted scene. Picks come from a small weighted idle
 * list when the walk phase is 0 and from a larger weighted active list otherwise. Each picked
 * scene must pass its location rule (location, weather, temperatures, hour and walk state) before
 * it starts, and at most 64 picks are tried before the next pick is armed. Public run and schedule
 * methods start chosen scenes directly, skin and skeleton methods dress the character, and start()
 * must run first so game state changes reset the walk state.
 */
package village.grandpa

import actors.ActionTypes
import character.FishingActions
import animal.behavior.DogPose
import dog.DogScript
import dog.DogScriptCallback
import flock.ActionEntry
import geom.Constants
import geom.Vector2
import hash.HashUtil
import landscape.LandscapeView
import timing.Cooldown
import chance.WeightedPicker
import placement.TargetKind
import rs.lib.mp.pixi.RsMotionEvent
import runtime.GameFlags
import runtime.SeedSource
import script.ActionEvent
import scripting.InterruptibleEvent
import ixritix.IxriTix
import mathutil.MathUtil
import village.life.Heading
import village.life.LocationRule
import village.life.RulesSource
import village.life.ScriptIxriTix
import village.life.VillageLandscape
import village.life.VillageLifePart
import names.SlotNames
import walking.WalkState
import kotlin.math.max
import kotlin.math.pow
import kotlin.random.Random

/**
 * This class chooses, gates and starts scenes. The scenes themselves do the acting and share this
 * actor's walk stage through setStage.
 */
class GrandpaActor(landscapeView: LandscapeView) : FishingActions(landscapeView) {

    /**
     * The landscape is cast at construction, so any landscape that is not a VillageLandscape
     * throws a ClassCastException here.
     */
    private val villageLandscape = landscapeView.landscape as VillageLandscape
    /**
     * Deferred so villageLife is read on first use rather than while the landscape may still be
     * building it.
     */
    private val villageLazy = lazy { villageLandscape.villageLife }
    /**
     * The rules are loaded once, on the first canRunScript call, and the same map is reused
     * afterwards.
     */
    private val rulesLazy = lazy { loadRules() }
    /**
     * Only scheduleRandomAction reads this, through nextInt(3), to choose a DapperCurlTrack
     * variant.
     */
    private val intRandom = Cooldown(1)
    /**
     * Seeded from SeedSource, unlike the default Random used for the patty-cake chance and the
     * random skin pick. Only pick 15 uses it, for the ActionScene slot.
     */
    private val randomGenerator = Random(SeedSource.seed())
    private val walkState = WalkState(landscapeView)
    /**
     * The position in skinList that onTap last applied. It is wrapped with a modulo on each tap.
     */
    private var skinIndex = 0
    /**
     * Read only by applySkin, and only when no skin is set, the location is not "winter" and the
     * heading is not west.
     */
    private var skinOverride: String? = null

    /**
     * applySkin and setSkeletonName load "$skeletonName.skel", so this must match an entry of
     * skinNames without its suffix.
     */
    private var skeletonName = "grandpa"
    private val walkFrameMarks = listOf(15, 30)

    private val walkFramePhase = 8
    /**
     * Kept as one instance so the function added in start() is the same one doDispose removes.
     */
    private val gameStateListener: (Any?) -> Unit = { onGameStateChange() }

    private val villageContext: VillageLifePart
        get() = villageLazy.value

    private val rules: Map<String, LocationRule>
        get() = rulesLazy.value

    /**
     * skinNames lists the two skeleton files that setOutfit checks names against.
     */
    init {
        name = "grandpa"
        assetName = "grandpa"
        assetSource = "grandpa"
        skinNames = arrayOf("grandpa.skel", "fisherman.skel")
        idleAnimation = "walk/0"
        facing = 1
        scale = 0.78124994f
        turnSpeed = 54.687496f
        stopSpeed = 17.187498f
        standDistance = 10.937499f
    }

    /**
     * The walk state is updated before picking, so idle, tired and fresh checks in the rules and
     * weights see this tick's state.
     */
    protected override fun onTick(deltaMs: Float) {
        walkState.update(deltaMs)
        performNextAction()
    }

    private fun performNextAction() {
        // A disposed or paused actor returns without arming a pick. While a script runs, the pick
        // is only re-armed.
        if (isDisposed || GameFlags.isPaused) return
        if (isScriptActive()) {
            scheduleNextPick()
            return
        }
        // Grandma is hidden while attachGrandma holds her, so this 20% patty-cake chance applies
        // only then.
        if (!villageContext.grandma.isVisible && Random.nextFloat() < 0.2f) {
            runPattyCake()
            return
        }
        // up to 64 picks before falling back
        for (i in 0 until 64) {
            // A null script with SUCCESS means the pick finished on its own, as tryReserveHorse
            // does, so the tick ends with the next pick armed. A null script with FAILED moves on
            // to the next pick.
            val (status, script) = selectAction()
            if (script == null) {
                if (status == ActionStatus.SUCCESS) return scheduleNextPick()
                continue
            }
            // The cast throws if a pick yields a non-null script that is not a GrandpaBaseScene.
            val s = script as GrandpaBaseScene
            // A scene whose rule passes ends the loop. It starts with the current walk stage
            // unless it is already interrupted.
            if (canRunScript(s)) {
                if (!s.interrupted) {
                    s.setStage(walkState.stage)
                    startScript(s)
                }
                return
            }
            // A rejected scene that is already marked interrupted is interrupted properly. Any
            // other rejected scene is dropped.
            if (s.interrupted) {
                s.interrupt()
            }
        }
        // Reached after 64 picks that neither started a scene nor finished on their own.
        scheduleNextPick()
    }

    /**
     * Returns true only when every test of the scene's LocationRule holds. checkNotNull throws
     * IllegalStateException when the rules have no entry for ruleKey. The temperature ranges are
     * inclusive. For example, temperature 5..15 accepts a reading of 15 and rejects 15.5.
     */
    private fun canRunScript(script: GrandpaBaseScene): Boolean {
        val rule = checkNotNull(rules[script.ruleKey])
        val temperature = rule.temperature.start..rule.temperature.end
        val feltTemperature = rule.feltTemperature.start..rule.feltTemperature.end
        val context = getLandscape().context
        val gameState = context.gameState
        val hours = MathUtil.toHour(getLandscape().context.clock.hour)
        val weatherState = context.gameState.currentState
        val weatherKind = weatherState.kind.id
        val relativeTemp = weatherState.temperature
        // The felt temperature test prefers the forecast reading when it is defined. An undefined
        // reading skips its range test instead of failing it.
        val feltReading =
            if (gameState.forecast.reading.isDefined()) gameState.forecast.reading else gameState.reading
        // An empty weatherKinds list accepts any weather. The plain temperature test always uses
        // the current reading, never the forecast.
        if (rule.locations.contains(getLandscape().context.location.getName()) &&
            (rule.weatherKinds.isEmpty() || rule.weatherKinds.contains(weatherKind)) &&
            (!gameState.reading.isDefined() || temperature.contains(gameState.reading.getValue())) &&
            (!feltReading.isDefined() || feltTemperature.contains(feltReading.getValue()))
        ) {
            val hourRange = rule.hours
            // The hour must lie within hourRange, inclusive at both ends.
            if (hours <= hourRange.last && hourRange.first <= hours &&
                (rule.allowsIdle() || !walkState.isIdle) &&
                (rule.allowsWalk() || !relativeTemp.isExtreme()) &&
                (rule.allowsStand() || !weatherState.isSevere())
            ) {
                return true
            }
        }
        return false
    }

    /**
     * Cycles the skin on each tap while the village is interactive. For example, with the
     * five-entry west list, index 4 becomes 5 % 5 = 0, which is "american". The modulo runs after
     * the increment, so an index left over from the six-entry list still wraps into range.
     */
    private fun onTap(e: RsMotionEvent) {
        if (!villageContext.isInteractive) return
        skinIndex++
        val skins = skinList
        skinIndex %= skins.size
        spineObject.skeleton.setSkin(skins[skinIndex])
        // Resets the pose so attachments of the new skin show at once.
        spineObject.skeleton.setToSetupPose()
    }

    protected override fun doStageAdded() {
        super.doStageAdded()
        // Added when the actor joins the stage and removed in doStageRemoved, so taps are handled
        // only while on stage.
        onTap.add(::onTap)
    }

    protected override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::onTap)
    }

    protected override fun doDispose() {
        super.doDispose()
        // Undoes the subscription made in start().
        getLandscape().context.gameState.onChange.remove(gameStateListener)
    }

    protected override fun doScriptFinish() {
        // The cast throws if the finished script is not a ScriptIxriTix.
        val script = getScript() as ScriptIxriTix
        // A cancelled script is left alone. Otherwise the walk state advances by the script's
        // elapsed time.
        if (script.isCancelled) return
        walkState.update(getScriptSeconds())
        // The next pick is armed only when settings are disabled and the game is neither paused
        // nor skipping.
        if (!GameFlags.getSettings().isEnabled && !GameFlags.isPaused && !GameFlags.isSkipping) {
            scheduleNextPick()
        }
    }

    private fun onGameStateChange() {
        walkState.reset()
    }

    /**
     * Picks a skin only when none is set. In "winter" the skin is winter_american when facing
     * west, otherwise winter2. Elsewhere a west heading gives american, and any other heading
     * gives skinOverride or a random choice of holiday and normal. The skeleton is then reloaded,
     * and the skin is reapplied on top of it.
     */
    protected override fun applySkin() {
        val heading = villageLandscape.heading.cardinal
        if (getSkinName() == null) {
            val name =
                if (getLandscape().context.location.getName() == "winter") {
                    if (heading == Heading.Cardinal.WEST) {
                        "winter_american"
                    } else {
                        "winter2"
                    }
                } else if (heading == Heading.Cardinal.WEST) {
                    "american"
                } else {
                    skinOverride
                        ?: listOf("holiday", "normal").random()
                }
            setSkin(name)
        }
        // Clearing track 0's name makes isSitting false until a new clip is recorded.
        trackAnimationNames[0] = ""
        spineObject.setSkeleton(skeletonName + ".skel")
        updateWalkAnimFlags()
        // Throws if no skin name is set by this point.
        spineObject.skeleton.setSkin(checkNotNull(getSkinName()))
        spineObject.skeleton.setToSetupPose()
        // For example, "winter2" turns the highlight on and "american" turns it off.
        setHighlighted(SKIN_NAMES.contains(getSkinName()))
        // While a scene is running, the idle clip is replayed on the freshly loaded skeleton.
        if (isScriptActive()) {
            playIdleAnimation()
        }
    }

    override fun getAnimDuration(name: String): Float {
        if (name == "walk/end") {
            // adj is the distance from (0, step) to (0.6, 0). For example, a step of 0.8 gives
            // sqrt(0.64 + 0.36) = 1.0.
            val adj = Constants.distance(Vector2(0f, getWalkStep()), Vector2(0.6f, 0f))
            // Falls back from "walk/end" to "walk/end_left", then to "walk/end_right", depending
            // on which animation the spine state has.
            val animName =
                if (spineObject.state.hasAnimation(name)) name else "walk/end_left"
            val animName2 =
                if (spineObject.state.hasAnimation(animName)) animName else "walk/end_right"
            return computeWalkDuration(animName2, getWalkStep() * speedScale, adj) * 4f
        }
        return super.getAnimDuration(name)
    }

    protected override fun getWalkOffset(name: String, progress: Float): Float {
        // Progress is clamped, so values outside 0..1 give the offset at an end.
        val t = progress.coerceIn(0.0f, 1.0f)
        return when (name) {
            "walk/start" -> {
                // The offset grows with the square root of k, which is t normalized over [0.1333,
                // 1]. For example, k = 0.25 gives half a step.
                val k = Constants.normalize(t, 0.13333334f, 1.0f)
                (getWalkStep() - 0.0f) * k.pow(0.5f)
            }
            "walk/end", "walk/end_right", "walk/end_left" -> {
                val k = Constants.normalize(t, 0.0f, 0.6f)
                val step = getWalkStep()
                // Equals step·(1 − k), falling from a full step to 0. For example, k = 0.5 gives
                // half a step.
                step + (0.0f - step) * k
            }
            else -> super.getWalkOffset(name, progress)
        }
    }

    // Attach a script that plays a specified animation.
    fun playAnimation(animation: String, delay: Int = 0) {
        val script = GrandpaSingleAnimationScene(this, animation)
        script.setDelay(delay)
        startScript(script)
    }

    fun runFish(delay: Int) {
        // The delay is applied inside createFishingScript. The cast throws if the fishing scene is
        // not an ActionEvent.
        launchScript(createFishingScript(delay).second as ActionEvent)
    }

    /**
     * Fails at once without a target. Otherwise the scene must pass canRunScript. setupCallback
     * runs before startScript, so callers can set the stage first.
     */
    fun runDogPlay(
        target: IxriTix?,
        delay: Int,
        setupCallback: (GrandpaBaseScene) -> Unit
    ): Pair<ActionStatus, Any?> {
        return if (target == null) {
            Pair(ActionStatus.FAILED, null)
        } else {
            val script = DogFetchScene(this)
            script.setDelay(delay)
            if (canRunScript(script)) {
                setupCallback.invoke(script)
                startScript(script)
                Pair(ActionStatus.SUCCESS, script)
            } else {
                Pair(ActionStatus.FAILED, null)
            }
        }
    }

    fun runPattyCake(delay: Int = 0) {
        val script = PattyCakeActivity(this)
        script.setDelay(delay)
        runScript(script)
    }

    /**
     * Reserving the horse is the whole action: success returns no scene, so performNextAction ends
     * that tick with the next pick armed. A busy horse fails the pick.
     */
    private fun tryReserveHorse(): Pair<ActionStatus, Any?> {
        if (villageContext.horse.isBusy()) {
            return Pair(ActionStatus.FAILED, null)
        }
        villageContext.horse.setBusy(true)
        return Pair(ActionStatus.SUCCESS, null)
    }

    /**
     * This and the other direct run methods skip canRunScript, so location rules do not gate
     * scenes started this way.
     */
    fun runTest(delay: Int = 0) {
        val script = TestbedScene(this, walkState)
        script.setDelay(delay)
        startScript(script)
    }

    fun runCup(delay: Int) {
        val script = GrandpaCoffee(this)
        script.setDelay(delay)
        startScript(script)
    }

    fun scheduleAction(slot: Int, delay: Int = 0) {
        val script = ActionScene(this, slot)
        script.setDelay(delay)
        startScript(script)
    }

    fun runBenchActivity(variant: Int, delay: Int = 0) {
        val script = GrandpaBench(this, variant)
        script.setDelay(delay)
        startScript(script)
    }

    fun runMushroom(delay: Int) {
        val script = GrandpaMushrooms(this)
        script.setDelay(delay)
        startScript(script)
    }

    fun runTamburin(delay: Int = 0) {
        val script = ShamanScene(this)
        script.setDelay(delay)
        startScript(script)
    }

    fun runSleigh(delay: Int) {
        val script = SleddingScene(this)
        script.setDelay(delay)
        startScript(script)
    }

    fun scheduleRandomAction(delay: Int) {
        // scheduleFixedTrack below always uses variant 2 instead.
        val action = intRandom.nextInt(3)
        val trackScript = DapperCurlTrack(this, action)
        trackScript.setDelay(delay)
        trackScript.setStage(walkState.stage)
        startScript(trackScript)
    }

    fun scheduleFixedTrack(delay: Int) {
        val trackScript = DapperCurlTrack(this, 2)
        trackScript.setDelay(delay)
        trackScript.setStage(walkState.stage)
        startScript(trackScript)
    }

    /**
     * Does nothing while a script is active. In phase 0 it plays single action 3 when the
     * normalized walk amount exceeds 0.5, otherwise action 0. In other phases it plays action 5
     * when suppressed, otherwise action 4.
     */
    fun startWalkOrIdle() {
        if (isScriptActive()) {
            return
        }
        var script: GrandpaBaseScene
        if (walkState.getPhase() == 0) {
            script = if (Constants.normalize(walkState.amount, 0.1f, 0.0f) > 0.5f) {
                GrandpaSingleActionScene(this, 3)
            } else {
                GrandpaSingleActionScene(this, 0)
            }
        } else {
            script = if (getLandscape().context.suppression.isSuppressed()) {
                GrandpaSingleActionScene(this, 5)
            } else {
                GrandpaSingleActionScene(this, 4)
            }
        }
        // Phase 0 resets the amount to 0.05. Other phases lower it by 0.1 with a floor of 0.05:
        // 0.3 becomes 0.2, and 0.12 becomes 0.05.
        if (walkState.getPhase() == 0) {
            walkState.setAmount(0.05f)
        } else {
            walkState.setAmount(max(0.05f, walkState.amount - 0.1f))
        }
        script.setStage(walkState.stage)
        startScript(script)
    }

    fun switchToGrandma() {
        val grandma = villageContext.grandma
        // Reverses attachGrandma: her attachment is removed and she is shown on her own.
        detach(name, "grandma")
        grandma.setVisible(true)
    }

    fun attachGrandma() {
        val grandma = villageContext.grandma
        // The ratio of screen scales keeps her size and offset consistent. For example, 1.0 / 0.8
        // = 1.25 puts her 22.5 units to the left.
        val scale = getScreenScale() / grandma.getScreenScale()
        val offset = Vector2(-18.0f * scale, 0.0f * scale)
        attach(
            "grandma", "grandma", 0.0f, -scale, 0.0f, 0.0f, 0.0f,
            offset.toFloatArray()[0], offset.toFloatArray()[1], 0.0f, true, grandma
        )
        // She is drawn as an attachment, so her own sprite is hidden. This is what enables the
        // patty-cake chance in performNextAction.
        grandma.setVisible(false)
    }

    /**
     * False when the script is interrupted, absent, or not a GrandpaBaseScene. True for a single
     * action scene in the gun or peep-out states, or for any scene whose command state is Walk or
     * Run.
     */
    fun isScriptCancelable(): Boolean {
        if (isScriptInterrupted()) {
            return false
        }
        val script = getScript() ?: return false
        val scene = script as? GrandpaBaseScene ?: return false
        return if (scene is GrandpaSingleActionScene && listOf(
                GrandpaSingleActionScene.GunState::class,
                GrandpaSingleActionScene.PeepOutState::class,
                GrandpaSingleActionScene.PeepOutCandleState::class
            ).contains(scene.command.stateClass)
        ) {
            true
        } else {
            listOf(
                ActionTypes.Walk::class,
                ActionTypes.Run::class
            ).contains(scene.command.stateClass)
        }
    }

    fun playWithDog(delay: Int) {
        val dog = villageContext.dog
        // Any running dog script is interrupted before the dog gets a new one.
        dog.script?.interrupt()
        // A delay of exactly 1 selects the standing play setup for the dog. Any other value sends
        // it toward a tree category target. In both cases grandpa's GrandpaDogPlay then runs with
        // the same delay.
        if (delay == 1) {
            dog.activity = "play_dog_grandpa"
            setPendingActivity("play_dog_grandpa")
            dog.pose = DogPose.STAND
            val script = DogScript(dog)
            script.setOnFinished(DogScriptCallback(script))
            dog.runScript(script)
        } else {
            dog.direction = 2
            dog.targetKind = TargetKind.Category.TREE
            val dogScript = DogScript(dog)
            dogScript.enterScene()
            dog.runScript(dogScript)
            dog.canHandle("play_dog_grandpa")
        }
        val script = GrandpaDogPlay(this)
        script.setDelay(delay)
        runScript(script)
    }

    fun runTree(delay: Int) {
        val script = DigScene(this)
        script.setDelay(delay)
        startScript(script)
    }

    fun runYoga(delay: Int) {
        val script = StretchScene(this)
        script.setDelay(delay)
        startScript(script)
    }

    /**
     * False while suppressed, when no container child has the "chicken" name hash, when that child
     * is not an IxriTix, or when its spine has not loaded.
     */
    private fun hasLoadedChicken(): Boolean {
        if (isSuppressed()) {
            return false
        }
        val container = villageContext.container
        val chickenHash = HashUtil.nameHash("chicken")
        val chicken = container.children.firstOrNull {
            it.nameHash == chickenHash } as? IxriTix
        return chicken?.spineObject?.isLoaded() ?: false
    }

    fun runKite(delay: Int = 0) {
        val script = GrandpaKiteScene(this)
        script.setDelay(delay)
        startScript(script)
    }

    /**
     * Shared entry point used by runFish and queueSnowballScript.
     */
    fun launchScript(script: ActionEvent) {
        startScript(script)
    }

    fun runPigChase() {
        startScript(PigPursuitActivity(this))
    }

    /**
     * Works like runDogPlay without the target check: setupCallback runs only if the rule passes,
     * and the scene is then started here.
     */
    fun runSnowman(delay: Int, setupCallback: (GrandpaBaseScene) -> Unit): Pair<ActionStatus, Any?> {
        val script = SnowmanActivity(this)
        script.setDelay(delay)
        if (canRunScript(script)) {
            setupCallback.invoke(script)
            startScript(script)
            return Pair(ActionStatus.SUCCESS, script)
        }
        return Pair(ActionStatus.FAILED, null)
    }

    /**
     * Two equal weights choose between single action 0 and single action 3. The throw is reached
     * only if the picker returns some other value.
     */
    private fun pickIdleAction(): Pair<ActionStatus, Any?> {
        val weight = 1f
        val picker = WeightedPicker(arrayOf(
            Pair(weight, 0),
            Pair(weight, 1),
        ))
        return when (picker.pick()) {
            0 -> Pair(
                ActionStatus.SUCCESS,
                GrandpaSingleActionScene(this, 0)
            )
            1 -> Pair(
                ActionStatus.SUCCESS,
                GrandpaSingleActionScene(this, 3)
            )
            else -> throw Exception("Unknown action")
        }
    }

    /**
     * Weights sum to 134.4 when not tired and fresh, and to 133.5 when tired and not fresh. Entry
     * 23 carries 100 of either total. Tiredness raises the bench from 1 to 9, and a lack of
     * freshness drops mushrooms from 9 to 0.1.
     */
    private fun pickActiveAction(): Pair<ActionStatus, Any?> {
        val weight = 1f
        // entry 7 has no weight and is never picked
        val picker = WeightedPicker(arrayOf(
            Pair(weight, 0),
            Pair(weight, 1),
            Pair(weight, 2),
            Pair(weight, 3),
            Pair(weight, 4),
            Pair(weight, 5),
            Pair(weight, 6),
            Pair(weight, 8),
            Pair(weight, 9),
            Pair(0.4f, 10),
            Pair(if (walkState.isTired()) 9.0f else 1.0f, 11),
            Pair(weight, 12),
            Pair(weight, 13),
            Pair(weight, 14),
            Pair(weight, 15),
            Pair(weight, 16),
            Pair(weight, 17),
            Pair(weight, 18),
            Pair(weight, 19),
            Pair(if (!walkState.isFresh()) 0.1f else 9.0f, 20),
            Pair(weight, 21),
            Pair(weight, 22),
            Pair(100.0f, 23),
            Pair(weight, 24),
            Pair(weight, 25),
            Pair(weight, 26),
            Pair(weight, 27),
            Pair(weight, 28),
        ))
        // Most picks return a new scene that has not started yet. Picks 19, 21, 23 and 24 go
        // through helpers that may fail, reserve, choose or vary by location.
        return when (picker.pick()) {
            0 -> Pair(ActionStatus.SUCCESS, DapperCurlTrack(this, 0))
            1 -> Pair(ActionStatus.SUCCESS, DapperCurlTrack(this, 1))
            2 -> Pair(ActionStatus.SUCCESS, SmileScene(this, false))
            3 -> Pair(ActionStatus.SUCCESS, SmileScene(this, true))
            4 -> Pair(ActionStatus.SUCCESS, BowScene(this))
            5 -> Pair(ActionStatus.SUCCESS, SleepScene(this))
            6 -> Pair(ActionStatus.SUCCESS, RaiseScene(this))
            7 -> runDogPlay(getTargetActor(), 0) { it.setStage(walkState.stage) }
            8 -> Pair(ActionStatus.SUCCESS, JumpTask(this))
            9 -> Pair(ActionStatus.SUCCESS, MowingScene(this))
            10 -> Pair(ActionStatus.SUCCESS, DigScene(this))
            11 -> Pair(ActionStatus.SUCCESS, GrandpaBench(this, 0))
            12 -> Pair(ActionStatus.SUCCESS, SunbatheScene(this))
            13 -> Pair(ActionStatus.SUCCESS, GrandpaCoffee(this))
            14 -> Pair(ActionStatus.SUCCESS, GrandpaKiteScene(this))
            // The seeded generator gives slot 0 or 1.
            15 -> Pair(ActionStatus.SUCCESS, ActionScene(this, randomGenerator.nextInt(2)))
            16 -> Pair(ActionStatus.SUCCESS, StretchScene(this))
            17 -> Pair(ActionStatus.SUCCESS, GrandpaSki(this))
            18 -> Pair(ActionStatus.SUCCESS, SleddingScene(this))
            19 -> runSnowman(0) { it.setStage(walkState.stage) }
            20 -> Pair(ActionStatus.SUCCESS, GrandpaMushrooms(this))
            21 -> tryReserveHorse()
            22 -> Pair(ActionStatus.SUCCESS, PigPursuitActivity(this))
            23 -> pickMostCommonAction()
            24 -> createFishingScript()
            25 -> Pair(ActionStatus.SUCCESS, DapperCurlTrack(this, 2))
            26 -> Pair(ActionStatus.SUCCESS, GrandpaBench(this, 3))
            27 -> Pair(ActionStatus.SUCCESS, GrandpaBench(this, 1))
            28 -> Pair(ActionStatus.SUCCESS, GrandpaBench(this, 2))
            else -> throw Exception("Unknown action")
        }
    }

    /**
     * Counts one flock entry by action id. For example, ids 25, 25 and 3 give {25: 2, 3: 1}.
     */
    private fun countOccurrence(result: MutableMap<Int, Int>, actionEntry: ActionEntry) {
        result[actionEntry.getActionId()] = result[actionEntry.getActionId()]?.let { 1 + it } ?: 1
    }

    private fun getTargetActor(): IxriTix {
        return villageContext.dog
    }

    /**
     * Fails without a loaded chicken or with an empty flock. Otherwise the most frequent action id
     * decides the scene: 25 plays single action 1, and any other id plays the chicken-feed bench
     * scene.
     */
    private fun pickMostCommonAction(): Pair<ActionStatus, Any?> {
        if (!hasLoadedChicken()) {
            return Pair(ActionStatus.FAILED, null)
        }
        val result: MutableMap<Int, Int> = mutableMapOf()
        villageContext.chickenFlock.forEachEntry {
            countOccurrence(result, it)
        }

        // On ties, maxByOrNull keeps the first maximal entry in insertion order. For example, {3:
        // 2, 25: 2} yields key 3.
        val actionEntry = result.maxByOrNull { it.value }
        if (actionEntry == null) {
            return Pair(ActionStatus.FAILED, null)
        } else if (actionEntry.key == 25) {
            return Pair(ActionStatus.SUCCESS, GrandpaSingleActionScene(this, 1))
        } else {
            return Pair(ActionStatus.SUCCESS, GrandpaBenchChickenFeedScene(this))
        }
    }

    fun runSunbathe(delay: Int) {
        val script = SunbatheScene(this)
        script.setDelay(delay)
        startScript(script)
    }

    /**
     * Returns the shared instance, not a copy, so callers change the same state the picks read.
     */
    fun getWalkState(): WalkState {
        return walkState
    }

    private fun loadRules(): Map<String, LocationRule> {
        return RulesSource.load()
    }

    /**
     * A null argument restores the random choice between holiday and normal in applySkin.
     */
    fun setSkinOverride(skinName: String?) {
        this.skinOverride = skinName
    }

    fun runWorkout(delay: Int) {
        val script = RaiseScene(this)
        script.setDelay(delay)
        script.setStage(walkState.stage)
        startScript(script)
    }

    fun setSkeletonName(name: String) {
        // A new name loads its skeleton: the next scene after fishing plays on grandpa's own again.
        if (name == skeletonName) return
        this.skeletonName = name
        // The skeleton is reloaded and the walk flags refreshed, the same way applySkin does it.
        spineObject.setSkeleton("$name.skel")
        updateWalkAnimFlags()
    }

    /**
     * Dresses grandpa: a name with its own skeleton file ("fisherman") switches the skeleton, any
     * other name is a skin ("naked_flowers"). Either applies at once.
     */
    fun setOutfit(name: String) {
        if (skinNames.contains("$name.skel")) setSkeletonName(name) else setSkin(name)
        applySkin()
    }

    /** Shows the prop [name] in grandpa's hand (see animateItem). */
    fun attachProp(track: Int, pose: Int, name: String, skinName: String?, mixDuration: Float, alpha: Float, offset: Vector2) {
        animateItem(track, pose, name, skinName, mixDuration, alpha, offset)
    }

    fun setPropVisible(visible: Boolean) {
        setItemsVisible(visible)
    }

    /** True while the clip on track 0 is a sitting one ("bench/bench_sit", "sit/..."). */
    fun isSitting(): Boolean = trackAnimationNames[0].contains("sit")

    /** True while grandpa moves on his own feet. */
    val isWalking: Boolean
        get() = getBaseAnimationName() == "walk" && getCurrentSpeed() > 0f

    /**
     * Starts without a delay and with the current walk stage.
     */
    fun runTurns() {
        val action = WalkAroundHouseScene(this)
        action.setStage(walkState.stage)
        startScript(action)
    }

    private fun isSuppressed(): Boolean {
        return context.suppression.isSuppressed()
    }

    fun runSki(delay: Int) {
        val script = GrandpaSki(this)
        script.setDelay(delay)
        startScript(script)
    }

    /**
     * False while a script is active. Otherwise true only for an InterruptibleEvent script marked
     * interrupted.
     */
    fun isScriptInterrupted(): Boolean {
        if (isScriptActive()) {
            return false
        }
        val script = getScript() ?: return false
        return if (script is InterruptibleEvent && script.interrupted) true else false
    }

    fun scheduleJump(delay: Int) {
        val script = JumpTask(this)
        script.setDelay(delay)
        startScript(script)
    }

    private fun selectAction(): Pair<ActionStatus, Any?> {
        // Phase 0 uses the two-entry idle list, and any other phase uses the weighted active list.
        return if (walkState.getPhase() == 0) pickIdleAction() else pickActiveAction()
    }

    /**
     * runSnowball calls this from grandma's withIxriTix callback and passes the delay through.
     */
    private fun queueSnowballScript(delay: Int, actor: IxriTix) {
        val script = PattySnowball(this)
        script.setDelay(delay)
        launchScript(script)
    }

    fun runSnowball(delay: Int) {
        villageContext.grandma.withIxriTix {
            queueSnowballScript(delay, it)
        }
    }

    /**
     * This method and the two after it set the walk stage before starting, as the picked scenes
     * do.
     */
    fun scheduleBow(delay: Int = 0) {
        val script = BowScene(this)
        script.setDelay(delay)
        script.setStage(walkState.stage)
        startScript(script)
    }

    fun scheduleSleep(delay: Int = 0) {
        val script = SleepScene(this)
        script.setDelay(delay)
        script.setStage(walkState.stage)
        startScript(script)
    }

    fun runSwim(duck: Boolean, delay: Int = 0) {
        val script = SmileScene(this, duck)
        script.setDelay(delay)
        script.setStage(walkState.stage)
        startScript(script)
    }

    /**
     * While the base animation is walk, the end clip is named by facing: 2 gives end_right, and
     * any other value gives end_left.
     */
    override fun getCurrentAnimName(): String {
        return if (getBaseAnimationName() == "walk") {
            if (getFacing() == 2) getBaseAnimationName() + "/end_right" else getBaseAnimationName() + "/end_left"
        } else {
            super.getCurrentAnimName()
        }
    }

    /**
     * Always succeeds. The winter location gets WinterFishingScene, and any other location gets
     * FishingScene, both with the delay applied.
     */
    fun createFishingScript(delay: Int = 0): Pair<ActionStatus, Any?> {
        return if (getLandscape().context.location.getName() == "winter") {
            Pair(
                ActionStatus.SUCCESS,
                WinterFishingScene(this).also { it.setDelay(delay) }
            )
        } else {
            Pair(
                ActionStatus.SUCCESS,
                FishingScene(this).also { it.setDelay(delay) }
            )
        }
    }

    fun setHighlighted(highlighted: Boolean) {
        // Only the fourth of the eight values depends on the flag. The same transform goes to
        // every slot SlotNames.all() lists.
        val transform = floatArrayOf(1.0f, 1.0f, 1.0f, if (!highlighted) 0.0f else 1.0f, 0.0f, 0.0f, 0.0f, 0.0f)
        for (slot in SlotNames.all()) {
            spineObject.setSlotColorTransform(slot, transform)
        }
    }

    fun start() {
        // The listener is added before the first pick, and onGameStateChange resets the walk state
        // so the first pick starts from a fresh state.
        getLandscape().context.gameState.onChange.add(gameStateListener)
        onGameStateChange()
        // In mode 4 or in preview no action is picked now; the next pick is armed instead.
        if (getLandscape().context.mode != 4 && !GameFlags.isPreview) {
            performNextAction()
        } else {
            scheduleNextPick()
        }
    }

    /**
     * The west list has five skins and the other list has six. onTap cycles through whichever list
     * matches the current heading.
     */
    private val skinList: List<String>
        get() = if (villageLandscape.heading.cardinal == Heading.Cardinal.WEST) {
            listOf("american", "naked_flowers", "naked_gray", "naked_strip", "winter")
        } else {
            listOf("holiday", "naked_flowers", "naked_gray", "naked_strip", "normal", "winter")
        }

    /**
     * Fixed walk frame phase and marks: 8, and frames 15 and 30.
     */
    override fun getFramePhaseOverride(): Int = walkFramePhase
    override fun getFrameMarksOverride(): List<Int> = walkFrameMarks

    companion object {
        /**
         * Skins that applySkin shows with the highlight on.
         */
        private val SKIN_NAMES = arrayOf("sport", "sport2", "winter", "winter2", "winter_american")
    }

    /**
     * Paired with a nullable scene in every pick result. SUCCESS with a null scene means the pick
     * finished on its own.
     */
    enum class ActionStatus {
        SUCCESS,
        FAILED,
    }
}
