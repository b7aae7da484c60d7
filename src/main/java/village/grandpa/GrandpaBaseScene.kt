/*
 * The base scene for grandpa sets his actor to no inertia, facing 1, speed scale 1.3 and home
 * scale 0.6, and chooses how he enters and leaves the house. playHomeIn picks a start type and
 * asks getHomeInAnimations for a grandpa animation and a matching house animation. It plays both
 * at timeScale(), records them as a synced pair, and for type 2 or 3 also brings in the prop actor
 * or a grandma script. getHomeOutAnimations picks the exit from the value given to setStage, and
 * doTick ends the exit command once track 0 is empty. Three inner commands play the umbrella and
 * stretch animations on track 0 and wait for them to end.
 */
package village.grandpa

import ai.AnimationActor
import ixritix.IxriTix
import animal.move.BaseCommand
import m5.Rand
import app.grandma.Grandma
import names.SlotNames
import xh.BaseScene

/**
 * Subclasses pass their own scene id. The actor must be a GrandpaActor, because getGrandpa casts
 * it.
 */
abstract class GrandpaBaseScene(id: String, actor: IxriTix) : BaseScene(id, actor) {

    init {
        motion().setInertiaMode(IxriTix.InertiaMode.NO_INERTIA)
        skeleton().setFacing(1)
        skeleton().setSpeedScale(1.3f)
        setHomeScale(0.6f)
        getGrandpa().setSkeletonName("grandpa")
    }

    /**
     * Read from the village on every access, so no reference to the prop actor is kept by the
     * scene.
     */
    private val propActor: AnimationActor
        get() = village().propActor()

    private val grandmaActor: Grandma
        get() = village().grandma()

    /**
     * Drawn once per scene. timeScale() returns it, so grandpa, house and prop tracks all play
     * at this one rate.
     */
    private val speed = Rand.speed()

    /**
     * getTransitionAnimations uses this set to decide when a from_45 turn gets an extra transition
     * animation.
     */
    override fun getBaseAnimations(): Set<String> =
        super.getBaseAnimations() + SlotNames.homeOutAnimations + setOf("run/run", "umbrella/start_left", "umbrella/end_left", "joy/joy_jump", "stretch")

    override fun canInterrupt(baseAnim: String): Boolean {
        // Every animation whose name starts with "home" plays to its end, whatever the parent
        // class would allow.
        if (baseAnim.startsWith("home")) {
            return false
        }
        return super.canInterrupt(baseAnim)
    }

    /**
     * Returns (grandpa animation, house animation). Index 1 uses homeInAnimations[0] with
     * open_home_in_scene. Index 2 uses homeInAnimations[5] with open_scene_pig2, and index 3 uses
     * the same with open_with_pan. Each applies only when props are not busy and grandpa's
     * skeleton has that animation.
     */
    override fun getHomeInAnimations(index: Int): Pair<String, String> {
        var sceneAnim = "open_home_in"
        var outside = "home_in"
        if (!props().isBusy()) {
            when (index) {
                2 -> {
                    if (spineObject().state.hasAnimation(SlotNames.homeInAnimations[5])) {
                        outside = SlotNames.homeInAnimations[5]
                        sceneAnim = "open_scene_pig2"
                    }
                }
                3 -> {
                    if (spineObject().state.hasAnimation(SlotNames.homeInAnimations[5])) {
                        outside = SlotNames.homeInAnimations[5]
                        sceneAnim = "open_with_pan"
                    }
                }
                1 -> {
                    if (spineObject().state.hasAnimation(SlotNames.homeInAnimations[0])) {
                        outside = SlotNames.homeInAnimations[0]
                        sceneAnim = "open_home_in_scene"
                    }
                }
            }
        }
        // When no case matched, the house keeps open_home_in and grandpa falls back to
        // homeInAnimations[1], or [2] if that is missing. For example, index 2 without
        // homeInAnimations[5] gives (homeInAnimations[1] or [2], "open_home_in").
        if (outside == "home_in") {
            outside = if (spineObject().state.hasAnimation(SlotNames.homeInAnimations[1])) {
                SlotNames.homeInAnimations[1]
            } else {
                SlotNames.homeInAnimations[2]
            }
        }
        return Pair(outside, sceneAnim)
    }

    override fun getHomeOutAnimations(flag: Boolean): Pair<String, String> {
        // Stage 1 maps to homeOutAnimations[0] and stage 2 to homeOutAnimations[1]. Any other
        // value, including the default 0, maps to homeOutAnimations[2].
        val outside = when (this.stage) {
            1 -> SlotNames.homeOutAnimations[0]
            2 -> SlotNames.homeOutAnimations[1]
            else -> SlotNames.homeOutAnimations[2]
        }
        // "home_out" is used when grandpa's skeleton lacks the animation chosen for the stage.
        var outside2 = "home_out"
        if (spineObject().state.hasAnimation(outside)) {
            outside2 = outside
        }
        var sceneAnim = "open_home_out"

        // The house variant follows the grandpa animation actually chosen: [0] gives happy and [1]
        // gives sad. Any other choice, including the "home_out" fallback, keeps the plain one.
        if (outside2 == SlotNames.homeOutAnimations[0]) {
            sceneAnim = "open_home_out_happy"
        } else if (outside2 == SlotNames.homeOutAnimations[1]) {
            sceneAnim = "open_home_out_sad"
        }
        // Example: stage 2 with homeOutAnimations[1] present, but a house without
        // open_home_out_sad, gives (homeOutAnimations[1], "open_home_out").
        if (!village().house().hasAnimation(sceneAnim)) {
            sceneAnim = "open_home_out"
        }
        return Pair(outside2, sceneAnim)
    }

    /**
     * Stays 0 until setStage is called, which selects homeOutAnimations[2] on exit.
     */
    private var stage: Int = 0

    override fun playHomeIn(flag: Boolean) {
        var startType: Int
        // Direction 1 is set before any entrance animation starts.
        setDirection(1)
        // Busy props force type 0, a plain entrance that skips both the prop and the grandma
        // branches.
        startType = if (props().isBusy()) {
            0
        } else {
            randomStartType()
        }
        // The house must have an attached actor. Its position anchors both the prop and
        // grandma.
        val pan = village().house().attachedActor() ?: throw IllegalStateException("Required value was null.")
        val panPos = pan.worldPositionXZ
        // Type 0 matches no case in getHomeInAnimations, so it always gets the fallback pair.
        val animationPair = getHomeInAnimations(startType)
        // durations are in seconds, 286 frames at 30 fps
        setOpenDuration(when (startType) {
            3 -> 286 / 30.0f
            2 -> 286 / 30.0f
            1 -> 3.0f
            else -> 1.0f
        })
        // The pair goes into syncedTracks only when both the grandpa and the house track were
        // created.
        val track0 = animationController().setAnimation(0, animationPair.first, false, flag)
        val panTrack = village().house().playTrack(animationPair.second, timeScale())
        if (track0 != null && panTrack != null) {
            syncedTracks().add(Pair(track0, panTrack))
        }
        when (startType) {
            2 -> {
                // Type 2 shows the prop at grandpa's world X and Y. Its Z is one unit beyond the
                // second component of the house position.
                propActor.setVisible(true)
                propActor.setDirection(2)
                propActor.setFlipX(false)
                propActor.setWorldX(actor.worldX)
                propActor.setWorldY(actor.worldY)
                propActor.setWorldZ(panPos.toArray()[1] + 1.0f)
                propActor.spine().setPlaying(true)
                // nextInt(3, 6) yields 3, 4 or 5, so one of pig3.ogg to pig5.ogg plays. The delay
                // argument works out to 120 * 1000 / 30 = 4000.
                val t = randomizer().nextInt(3, 6)
                soundPlayer().play(120 * 1000L / 30L, ("pig" + t) + ".ogg")
                // One of two door animations is picked at random. It runs at the same timeScale()
                // as grandpa and the house.
                val name = listOf("scene/open_door", "scene/open_door2").random()
                val track = propActor.spine().setAnimation(0, name, false, true)
                track.setTimeScale(timeScale())
                // The prop hides itself as soon as its own track ends.
                track.runOnComplete {
                    propActor.setVisible(false)
                }
                if (track0 != null) {
                    syncedTracks().add(
                        Pair(track0, track)
                    )
                }
                // A zero-time update applies the new animation's starting pose right away.
                propActor.spine().update(0.0f)
            }
            3 -> {
                // Type 3 turns grandma to direction 2 and hands her a PanScript anchored at the
                // house position.
                grandmaActor.setDirection(2)
                grandmaActor.runScript(
                    PanScript(
                        panPos,
                        grandmaActor
                    )
                )
            }
        }
        // The house's looping idle is queued behind its entrance track.
        village().house().queueAnimation("idle", 1.0f, true)
    }

    /**
     * nextInt(3) gives 0–2, so type 3 (grandma with pan) is reached only if a subclass overrides this.
     */
    protected open fun randomStartType() = randomizer().nextInt(3)

    protected fun getGrandpaData() = getGrandpa().getWalkState()

    /**
     * Throws ClassCastException if the scene was built with an actor of another type.
     */
    fun getGrandpa() = actor as GrandpaActor

    /**
     * Hides the prop actor and drops the umbrella so a scene ended mid-umbrella leaves neither behind.
     */
    override fun doDispose() {
        super.doDispose()
        propActor.setVisible(false)
        props().remove("umbrella")
    }

    override fun doTick(l: Long) {
        super.doTick(l)
        // While exiting, an empty track 0 skips the exit command at once. A running track only
        // hides the prop once it completes, and the command keeps waiting.
        if (commands().currentType() == BaseScene.ExitCommand::class) {
            // Track 0 of grandpa's skeleton carries the exit animation.
            val track = skeleton().getTracks()[0]
            if (track == null) {
                propActor.setVisible(false)
                commands().skip()
            } else {
                if (track.isComplete) {
                    propActor.setVisible(false)
                }
            }
        }
    }

    /**
     * A constant for the whole scene, because speed is drawn only once at construction.
     */
    override fun timeScale(): Float {
        return speed
    }

    /**
     * The umbrella prop plays its "animation" at a fixed rate of 1.0, not at timeScale().
     */
    protected fun playUmbrellaAnimation() {
        playPropAnimation(
            "umbrella", "animation",
            1.0f
        )
    }

    inner class UmbrellaOpenState : BaseCommand() {
        override val name: String = "umbrellaOpen"

        override fun start() {
            this@GrandpaBaseScene.actor.setVisible(true)
            animationController().startAnimation(0, "umbrella/start_left", false)
        }

        override fun update(f: Float) {
            // The umbrella is attached in the block given to waitTrack. UmbrellaCloseState and
            // doDispose remove it by the same "umbrella" name.
            waitTrack(0, f) {
                props().attachAt(
                    0, 0, "umbrella",
                    null, 0F, 0.93F
                )
            }
        }
    }

    inner class UmbrellaCloseState : BaseCommand() {
        override val name: String = "umbrellaClose"

        override fun start() {
            this@GrandpaBaseScene.actor.setVisible(true)
            // The umbrella is removed before end_left starts. getMixDuration gives end_left no
            // blend, so the change is immediate.
            props().remove("umbrella")
            animationController().startAnimation(0, "umbrella/end_left", false)
        }

        override fun update(f: Float) {
            waitTrack(0, f)
        }
    }

    inner class StretchState : BaseCommand() {
        override val name: String = "stretch"

        override fun start() {
            this@GrandpaBaseScene.actor.setVisible(true)
            animationController().startAnimation(0, "stretch", false)
        }

        override fun update(f: Float) {
            waitTrack(0, f)
        }
    }

    override fun getMixDuration(cur: String, next: String): Float {
        // A zero mix makes umbrella/end_left cut in directly instead of blending from the current
        // animation.
        if (next == "umbrella/end_left") {
            return 0f
        }
        return super.getMixDuration(cur, next)
    }

    override fun doAttach() {
        super.doAttach()

        // Both callbacks are empty. These calls matter only for what onLoaded and loadThen do for
        // the prop actor and grandma, which entrance types 2 and 3 use.
        propActor.onLoaded { }
        grandmaActor.loadThen { }
    }

    override fun getTransitionAnimations(cur: String, next: String): Array<String>? {
        // After leaving the water or a home-out animation, going to walk/0 inserts walk/start. Any
        // other next animation gets null here, and the parent class is not asked.
        if (cur == "swimming/get_out_of_water") {
            if (next == "walk/0") {
                return arrayOf("walk/start")
            }
            return null
        } else if (cur in SlotNames.homeOutAnimations) {
            if (next == "walk/0") {
                return arrayOf("walk/start")
            }
            return null
        } else if (getBaseAnimations().contains(cur)) {
            // For base animations that go into from_45, frame state 2 picks the right-hand
            // transition and any other state picks the left one.
            if (next == skeleton().baseAnimationName + "/from_45") {
                if (skeleton().computeFrameState() == 2) {
                    return arrayOf(skeleton().baseAnimationName + "/0_to_from45_exp_right")
                } else {
                    return arrayOf(skeleton().baseAnimationName + "/0_to_from45_exp_left")
                }
            }
        }
        return super.getTransitionAnimations(cur, next)
    }

    /**
     * Takes effect only when getHomeOutAnimations runs, so it must be called before the exit to
     * get the happy or sad variant.
     */
    fun setStage(value: Int) {
        stage = value
    }

    companion object {
        val headAnimations = arrayOf(
            "head_3_2",
            "head_face",
            "head_face_back",
            "head_profil",
            "man_0006_ear",
            "man_0006_face",
            "man_0007_hare",
            "man_0008_head_shadow",
            "man_0009_head_back"
        )
        /**
         * SunbatheScene picks grandpa's skin at random from these names.
         */
        val nakedAnimations = arrayOf("naked_flowers", "naked_gray", "naked_strip")
    }
}
