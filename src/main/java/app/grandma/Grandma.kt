/*
 * Runs the grandma character in the village landscape by repeatedly picking and running one
 * behaviour script at a time. chooseBehavior first checks the shared village state (cat, milk bowl
 * hotspots, cow) for a special case, and otherwise draws random scripts until one passes canRun's
 * spawn rule. When a script finishes normally, doScriptFinish calls scheduleTiming, and the public
 * run methods let other code start a specific script by index. Taps cycle her skin while the
 * village is interactive.
 */
package app.grandma

import character.FishingActions
import core.GameSettings
import platform.Platform
import landscape.LandscapeView
import geom.Constants
import geom.Vector2
import pet.CatPlayScript
import cat.behavior.GrandmaPlayScript
import rs.lib.mp.pixi.RsMotionEvent
import script.ActionEvent
import skeleton.SkeletonView
import spot.Spot
import time.Clock
import village.Location
import village.SpawnRules
import village.life.VillageLandscape
import yo.lib.mp.model.landscape.LandscapeInfo
import kotlin.math.pow
import kotlin.random.Random

class Grandma(view: LandscapeView) : FishingActions(view) {
    companion object {
    }

    /**
     * Position in tapSkinNames; only onTap changes it, and onActivated does not reset it.
     */
    private var skinIndex = 0

    private val villageLandscape = view.getLandscape() as VillageLandscape
    /**
     * Lazy, so the village state is fetched on first use rather than during construction.
     */
    private val villageState by lazy { villageLandscape.getVillageState() }
    private val moodRandom by lazy { Random(Platform.randomSeed()) }
    private val skeletonView = SkeletonView(view)
    private val walkFrameMarks = listOf(19, 30)
    private val walkFramePhase = 8

    init {
        name = "grandma"
        setAssetName("grandma")
        setAssetSource("grandma")
        setSkinNames(arrayOf("grandma.skel"))
        this.idleAnimation = "walk/0"
        this.facing = 1
        this.scale = 0.78124994f
        this.turnSpeed = 54.687496f
        this.stopSpeed = 17.187498f
        this.standDistance = 10.937499f
    }

    /**
     * Recomputed on each read, so the first skin follows the location's side at the moment of the
     * tap.
     */
    private val tapSkinNames: List<String>
        get() {
            return if (villageLandscape.getLocation().getSide() === Location.Side.WEST) {
                listOf("american", "swim", "winter")
            } else {
                listOf("russian", "swim", "winter")
            }
        }

    private val landscapeInfo: LandscapeInfo
        get() {
            return villageLandscape.getInfo()
        }

    private fun getRandom(): Random {
        return moodRandom
    }

    // Checks the spawn rule of the script against season, weather and hour
    private fun canRun(script: GrandmaScript): Boolean {
        val rule = SpawnRules.getRules()[script.getScriptId()]
            ?: throw IllegalStateException("Required value was null.")
        val temperatureRange = rule.getTemperature().getMin()..rule.getTemperature().getMax()
        val feelsLikeRange = rule.getFeelsLike().getMin()..rule.getFeelsLike().getMax()
        val weather = getLandscape().context.getWeather()
        val hour = Clock.getHour(getLandscape().context.moment.getLocalTime())
        val sky = getLandscape().context.getWeather().sky
        val cloudMode = sky.clouds.getMode()
        val precipitation = sky.precipitation
        val effectiveTemperature = if (weather.apparent.temperature.isProvided()) weather.apparent.temperature else weather.temperature
        if (!rule.getSeasons().contains(getLandscape().context.getSeasonInfo().getSeasonId())) return false
        if (!(rule.getCloudModes().isEmpty() || cloudMode in rule.getCloudModes())) return false
        if (weather.temperature.isProvided()) {
            if (!temperatureRange.contains(weather.temperature.getValue())) return false
        }
        if (effectiveTemperature.isProvided()) {
            if (!feelsLikeRange.contains(effectiveTemperature.getValue())) return false
        }
        val hours = rule.getHours()
        val firstHour = hours.first
        if (hour > hours.last || firstHour > hour) return false
        // Each flag-style rule only restricts: if the rule allows it, the current state does not
        // matter.
        if (!(rule.allowsActiveView() || !skeletonView.isActive())) return false
        if (!(rule.allowsPrecipitation() || !precipitation.isFalling())) return false
        if (!(rule.allowsThunder() || !sky.hasThunder())) return false
        return true
    }

    /**
     * Example: with skinIndex 2, a tap makes it 3, which wraps to 0 and selects the side's first
     * skin ("american" or "russian"). Taps are ignored while the village is not interactive.
     */
    private fun onTap(e: RsMotionEvent) {
        if (!villageState.isInteractive) return
        skinIndex++
        val list = tapSkinNames
        skinIndex %= list.size
        spineObject.skeleton.setSkin(list.get(skinIndex))
        spineObject.skeleton.setToSetupPose()
    }

    /**
     * Milking is offered only while the cow is hidden and more than 12 hours (43,200,000 ms) have
     * passed since the stored milking timestamp.
     */
    private fun canStartMilkingCow(): Boolean {
        return if (!villageState.cow.isVisible) {
            Clock.currentTimeMillis() - landscapeInfo.getTimestamp("cow_milking_timestamp") > 1000 * 60 * 60 * 12
        } else false
    }

    private fun chooseScript(): GrandmaScript {
        if (canStartMilkingCow()) {
            return GrandmaMilkCow(this)
        }
        // Each of the three moods has an equal chance; the else branch cannot be reached with
        // nextInt(3).
        val mood = getRandom().nextInt(3)
        val grandmaScript: GrandmaScript = when (mood) {
            0 -> GrandmaWander(this)
            1 -> BenchActor(this, 0)
            2 -> GrandmaMood(this)
            else -> {
                throw Exception("Unknown mood")
            }
        }
        return grandmaScript
    }

    fun hasSpecialScript(): Boolean {
        val currentScript = this.script ?: return false
        // True only while the current bench or mood script's controller is in that script's
        // SpecialState.
        if (currentScript is BenchActor && currentScript.getController().getStateClass() in listOf(BenchActor.SpecialState::class)) return true
        return currentScript is GrandmaMood &&
            currentScript.getController().getStateClass() in listOf(GrandmaMood.SpecialState::class)
    }

    /**
     * afterRun is invoked as soon as runScript returns.
     */
    private fun runWithCallback(i: Int, afterRun: () -> Unit) {
        val script = BenchActor(this, 0)
        script.setIndex(i)
        runScript(script)
        afterRun.invoke()
    }

    private fun runMoodScript(i: Int) {
        val script = GrandmaMood(this)
        script.setIndex(i)
        runScript(script)
    }

    /**
     * A visible cow has its script cancelled and is hidden before the milking script starts, so
     * the two do not show at once.
     */
    private fun interruptAndRun(i: Int) {
        val cow = villageState.cow
        if (cow.isVisible) {
            cow.script?.cancel()
            cow.isVisible = false
        }
        val script = GrandmaMilkCow(this)
        script.setIndex(i)
        runSubScript(script)
    }

    /**
     * A skin that is already set is kept. Otherwise winter wins over location, and the side picks
     * between the american and russian skins.
     */
    override fun onActivated() {
        if (skin == null) {
            skin = if (getLandscape().context.getSeasonInfo().getSeasonId() == "winter") "winter" else
                if (villageLandscape.getLocation().getSide() === Location.Side.WEST) "american" else
                    "russian"
        }
        val currentSkin = checkNotNull(skin)
        spineObject.skeleton.setSkin(currentSkin)
        spineObject.skeleton.setToSetupPose()
    }

    override fun onTick(dt: Float) {
        chooseBehavior()
    }

    /**
     * The end walk animation name falls back first to end_left and then to end_right when the
     * skeleton lacks it. Its duration is four times the walk duration over the distance from (0,
     * walkStep) to (0.6, 0).
     */
    override fun getAnimationDuration(animName: String): Float {
        var animName: String = animName
        var duration: Float
        if (animName == "walk/end") {
            val distance = Constants.distance(Vector2(0f, walkStep), Vector2(0.6f, 0f))
            if (!spineObject.state.hasAnimation(animName)) animName = "walk/end_left"
            if (!spineObject.state.hasAnimation(animName)) animName = "walk/end_right"
            val walkDuration = computeWalkDuration(animName, walkStep * speedScale, distance)
            duration = walkDuration * 4
        } else {
            duration = super.getAnimationDuration(animName)
        }
        return duration
    }

    /**
     * time is clamped to [0, 1]. walk/start speeds up as walkStep times the square root of the
     * phase taken from progress 0.45 to 1. All three end animations slow linearly from walkStep to
     * 0 over the phase taken from progress 0 to 0.6; for example, a phase of 0.5 gives half of
     * walkStep.
     */
    override fun computeSpeed(name: String, time: Float): Float {
        val progress = time.coerceIn(0f, 1f)
        var phase = 0f
        var speed = 0f
        when (name) {
            "walk/start" -> {
                phase = Constants.normalize(progress, 0.45f, 1f)
                speed = (walkStep - 0f) * phase.pow(0.5f)
                return speed
            }
            "walk/end" -> {
                phase = Constants.normalize(progress, 0f, 0.6f)
                speed = walkStep
                return speed + (0 - speed) * phase
            }
            "walk/end_right" -> {
                phase = Constants.normalize(progress, 0f, 0.6f)
                speed = walkStep
                return speed + (0 - speed) * phase
            }
            "walk/end_left" -> {
                phase = Constants.normalize(progress, 0f, 0.6f)
                speed = walkStep
                return speed + (0 - speed) * phase
            }
            else -> {
                return super.computeSpeed(name, time)
            }
        }
    }

    /**
     * Cancelled scripts do not schedule a follow-up, and neither does any finish while the game is
     * paused, halted or frozen.
     */
    override fun doScriptFinish() {
        val currentScript = this.script ?: throw IllegalStateException("Required value was null.")
        if (currentScript.isCancelled) return
        val isPaused = GameSettings.getPause().getValue() || GameSettings.isHalted || GameSettings.isFrozen
        if (!isPaused) {
            scheduleTiming()
        }
    }

    override fun doStageAdded() {
        super.doStageAdded()
        onTap.add(::onTap)
    }

    override fun doStageRemoved() {
        super.doStageRemoved()
        onTap.remove(::onTap)
    }

    override val frameMarkPhase: Int
        get() {
            return walkFramePhase
        }

    override val frameMarks: List<Int>
        get() {
            return walkFrameMarks
        }

    override val endAnimation: String
        get() {
            return if (baseAnimationName == "walk") {
                // Chooses the right or left end animation from the frame state, so walk/end itself
                // is not returned while walking.
                if (computeFrameState() == 2) baseAnimationName + "/end_right" else baseAnimationName + "/end_left"
            } else {
                super.endAnimation
            }
        }

    fun runMona(i: Int, afterRun: () -> Unit) {
        loadThen { runWithCallback(i, afterRun) }
    }

    /**
     * With index 1, the cat's activity is reset and grandma's script is paired as the cat script's
     * companion. Otherwise the cat is placed at a tree spot, and its script is prepared and
     * started before the activity is requested. Any running cat script is cancelled first in both
     * cases.
     */
    fun playCatInteraction(i: Int) {
        val cat = villageState.cat

        cat.script?.cancel()
        if (i == 1) {
            cat.cancelActivity("play_cat_grandma")
            setPendingActivity("play_cat_grandma")
            val catScript = CatPlayScript(cat)
            catScript.setCompanionScript(GrandmaPlayScript(catScript))
            cat.runScript(catScript)
        } else {
            cat.setDirection(2)
            cat.setSpotType(Spot.Type.TREE)
            val catScript = CatPlayScript(cat)
            catScript.prepare()
            cat.runScript(catScript)
            cat.requestActivity("play_cat_grandma")
        }
        val script = GrandmaPlayCat(this)
        script.setIndex(i)
        runScript(script)
    }

    fun playMoodScript(i: Int) {
        loadThen { runMoodScript(i) }
    }

    fun start() {
        // 900000 ms is 15 minutes, the same window chooseBehavior uses before taking the bowl back
        // in.
        val bowlOutRecently = Clock.currentTimeMillis() - landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") <= 900000L

        if (bowlOutRecently) villageState.hotspots.show()
        scheduleTiming()
    }

    fun runSubScript(script: ActionEvent) {
        runScript(script)
    }

    fun runMilk(i: Int) {
        loadThen { interruptAndRun(i) }
    }

    fun runTest() {
        runScript(GrandmaTestbed(this))
    }

    /** Grandma picks her next behaviour after the given seconds. */
    fun setDelay(seconds: Int) {
        // The delay is given in milliseconds, so seconds are multiplied by 1000.
        rs.core.task.DelayTask(seconds * 1000).apply {
            setOnFinishCallbackFun { chooseBehavior() }
            start()
        }
    }

    /**
     * Checks are made in order and the first match wins. A cat at a tree gets a 50% chance, and
     * requestActivity is only called when the earlier conditions hold. A bowl that is not out is
     * taken out with a 1 in 8 chance. A bowl that is out and not busy is taken in once it has been
     * out over 15 minutes or has no milk.
     */
    fun chooseBehavior() {
        if (isDisposed) return
        val now = Clock.currentTimeMillis()
        val cat = villageState.cat
        if (cat.getSpotType() == Spot.Type.TREE && Random.nextFloat() < 0.5f && cat.requestActivity("play_cat_grandma")) {
            runScriptWhenLoaded(GrandmaPlayCat(this))
            return
        }
        val isBowlOut = villageState.hotspots.isOut()
        if (!isBowlOut && getRandom().nextInt(8) == 0) {
            landscapeInfo.setGmtTimestamp("milk_bowl_takeout_timestamp")
            runScriptWhenLoaded(GrandmaSequence("take_out", this))
        } else if (isBowlOut
            && !villageState.hotspots.isBusy()
            && (now - landscapeInfo.getTimestamp("milk_bowl_takeout_timestamp") > 900000L || !villageState.hotspots.hasMilk())
        ) {
            landscapeInfo.resetTimestamp("milk_bowl_takeout_timestamp")
            runScriptWhenLoaded(GrandmaSequence("take_in", this))
        } else {
            // Try up to 64 randomly chosen scripts before waiting for the next turn
            for (attempt in 0 until 64) {
                val script = chooseScript()
                if (canRun(script)) {
                    runScriptWhenLoaded(script)
                    return
                }
                // A rejected script that is already running is cancelled before the next draw. If
                // all 64 draws fail, scheduleTiming defers the decision.
                if (script.isRunning) script.cancel()
            }
            scheduleTiming()
        }
    }
}
