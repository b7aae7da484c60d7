/*
 * Drives the grandpa's fishing activity as a queue of actions. On entering he walks or teleports
 * to location 18 and the start clip is queued, or, when a golden fish is the target, he goes
 * straight to a catch. Whenever the queue runs dry, addIdleTasks picks the next step at random
 * (idle, dozing off, a failed cast or a catch) until 180 s have passed, and then it queues the
 * ending. Inner state classes set the spine slots and attachments for the fish, the bucket items
 * and the golden glare. The named activities "fishing", "fishing_sleep" and "fishing_success" on
 * the event source tell other actors what he is doing.
 */
package village.grandpa

import animal.move.BaseCommand
import animal.move.JumpMoveAction
import animal.move.PlaySpineAction
import animal.move.ResetAction
import animal.move.ResetPoseAction
import character.WalkActions
import time.Time
import events.EventSource
import color.ColorMath
import graphics.Easing
import kotlin.random.Random
import math.ColorVector
import geom.Constants
import ixritix.IxriTix
import village.life.Actor

class FishingScene(actor: IxriTix) : GrandpaBaseScene("grandpa_fishing", actor), EventSource.EventListener {
    /**
     * These names double as spine data: trashItems are slot names, while bucketItems and fishItems
     * are attachment names that the fail and success states put into slots.
     */
    companion object {
        private val trashItems: List<String> = listOf(
            "garbage",
            "garbage2"
        )
        private val bucketItems: List<String> = listOf(
            "banka",
            "boot",
            "cola"
        )
        private val fishItems: List<String> = listOf(
            "fish_1",
            "fish_2",
            "fish_3",
            "gold_fish"
        )

        fun getFishItems(): List<String> {
            return fishItems
        }

        fun getBucketItems(): List<String> {
            return bucketItems
        }

        fun getTrashItems(): List<String> {
            return trashItems
        }
    }


    /**
     * Compared with "goldenFish" in onEnter and in FishingSuccessState; any other value, null
     * included, gives the ordinary fishing run.
     */
    var fishingTarget: String? = null
    /**
     * Set by the first golden catch, so later catches in the same scene pick a random fish again.
     */
    private var goldenCaught = false
    /**
     * Set by an answered cat request and not cleared in this class; once it is true, every idle
     * check while he is asleep keeps him asleep.
     */
    private var interactionPending: Boolean = false
    private var fishAlpha = 1.0f
    private var bucketAlpha = 1.0f
    /**
     * Attachment name of the current catch, chosen in FishingSuccessState.start and read by its
     * update to decide whether the golden glow runs.
     */
    private var catchName: String = ""

    /**
     * Uses speed mode 2 and the fisherman outfit, and sets facing 2 on the actor.
     */
    init {
        setSpeedMode(2)
        getGrandpa().setOutfit("fisherman")
        actor.setFacing(2)
    }

    /**
     * Stores the alpha and writes it into the fish slot as the fourth of eight transform values;
     * the others stay at 1 and 0.
     */
    private fun setFishAlpha(alpha: Float) {
        this.fishAlpha = alpha
        spineObject().setSlotColorTransform("fish", floatArrayOf(1.0f, 1.0f, 1.0f, alpha, 0.0f, 0.0f, 0.0f, 0.0f))
    }

    /**
     * Applies the same alpha to every trash slot, because the bucket items are shown in those
     * slots.
     */
    private fun setBucketAlpha(alpha: Float) {
        this.bucketAlpha = alpha
        for (slot in trashItems) {
            spineObject().setSlotColorTransform(slot, floatArrayOf(1.0f, 1.0f, 1.0f, alpha, 0.0f, 0.0f, 0.0f, 0.0f))
        }
    }

    /**
     * The activity is dispatched before the clip, so isActive("fishing_sleep") in addIdleTasks and
     * onInteractionRequest already sees the sleep.
     */
    private fun startFishingSleep() {
        getEventSource().dispatch(Actor.ActivityEvent("fishing_sleep"))
        addAnimation("fishing_sleep_start")
    }

    private fun endFishingSleep() {
        getEventSource().cancel("fishing_sleep")
        addAnimation("fishing_sleep_end")
    }

    /**
     * Ending sequence: the finish clip, a jump back to location 2, a pose reset, a 4 s wait, then
     * a pause and a reset of the actor.
     */
    private fun playFishingEnd() {
        addAction(FishingFinishState());
        addAction(JumpMoveAction(2, JumpMoveAction.Mode.MOVE));
        addAction(ResetPoseAction());
        addDelay(4.0f);
        addAction(WalkActions.Pause());
        addAction(ResetAction());
    }

    /**
     * Hides the fish and trash slots and clears both glare attachments before the base start, so
     * nothing from an earlier catch shows.
     */
    override fun onStart(v: BaseCommand) {
        setFishAlpha(0.0f);
        setBucketAlpha(0.0f);
        spineObject().setAttachment("glare", "");
        spineObject().setAttachment("glare_in_bucket", "");
        super.onStart(v);
    }

    /**
     * Any clip blends into fishing_start over 0.9 s, fishing_finish blends into walk_normal over
     * 0.9 s, and fishing_fail cuts in with no blend; every other pair uses the base durations.
     */
    override fun getTransitionDuration(cur: String, next: String): Float {
        if (next == "fishing_start") {
            return 0.9f;
        }
        if (cur == "fishing_finish" && next == "walk_normal") {
            return 0.9f;
        }
        if (next == "fishing_fail") {
            return 0.0f;
        }
        return super.getTransitionDuration(cur, next);
    }

    /**
     * Returning false for every name keeps base animations out of this scene.
     */
    override fun isBaseAnimAllowed(baseAnim: String): Boolean {
        return false;
    }

    override fun getSpeedScale(): Float {
        return Time.getSpeed();
    }

    override fun onDeactivate() {
        getEventSource().removeListener(this)
        // However the scene ends (a busting cat ends it early), the cat's fishing gate closes.
        getEventSource().cancel("fishing")
    }

    /**
     * onEvent casts every event to DogEvent, so only events of that type should arrive under this
     * name.
     */
    override fun onActivate() {
        getEventSource().addListener("interaction_request", this)
    }

    /**
     * The "fishing" activity is dispatched before any movement and stays active until the 180 s
     * limit or onDeactivate cancels it. Start mode 1 or a golden target teleports him to location
     * 18; otherwise he walks there by way of location 3. A golden target skips the start clip.
     */
    override fun onEnter() {
        getEventSource().dispatch(Actor.ActivityEvent("fishing"));
        if (hasStartMode(1) || fishingTarget == "goldenFish") {
            teleportTo(18);
        } else {
            startWalking();
            val mode = JumpMoveAction.Mode.MOVE;
            this.addAction(JumpMoveAction(3, mode));
            this.addAction(JumpMoveAction(18, mode));
        }
        if (fishingTarget == "goldenFish") {
            addAction(FishingSuccessState());
        } else {
            addAction(FishingStartState());
        }
    }

    override fun onEvent(event: Any?) {
        onInteractionRequest(event as EventSource.DogEvent)
    }

    override fun addIdleTasks() {
        // After 180 s the fishing activity is cancelled, a sleeping grandpa wakes, and the ending
        // sequence replaces any new task.
        if (getElapsedSeconds() > 180.0f) {
            getEventSource().cancel("fishing");
            if (getEventSource().isActive("fishing_sleep")) endFishingSleep();
            playFishingEnd();
            return;
        }
        // While asleep he keeps sleeping with chance 0.8 per check, or always once a cat request
        // has been answered. Otherwise he wakes and falls through to a fresh awake pick in the
        // same call.
        if (getEventSource().isActive("fishing_sleep")) {
            if (interactionPending || Random.nextFloat() < 0.8f) {
                addAction(FishingSleepIdleState());
                return;
            }
            endFishingSleep();
        }
        // Chances for one awake pick: idle 0.7, sleep 0.3 × 0.4 = 0.12, fail 0.3 × 0.6 × 0.3 =
        // 0.054 (the cola variant is 0.3 of that), and catch 0.3 × 0.6 × 0.7 = 0.126.
        val random = Random;
        if (random.nextFloat() < 0.7f) {
            addAction(PlaySpineAction("fishing_idle"));
        } else if (random.nextFloat() < 0.4f) {
            startFishingSleep();
        } else if (random.nextFloat() < 0.3f) {
            if (random.nextFloat() < 0.3f) {
                addAction(FishingFailState("fishing_fail_cola"));
            } else {
                addAction(FishingFailState("fishing_fail"));
            }
        } else {
            addAction(FishingSuccessState());
        }
    }

    fun onInteractionRequest(event: EventSource.DogEvent) {
        if (event.getName() == "interaction_request") {
            val sender = event.getSender()
            // A request without a sender throws IllegalStateException.
            if (sender == null) {
                throw IllegalStateException("Required value was null.");
            }
            // Only a cat's fishing scene is answered, and only while the grandpa is asleep; a
            // request while he is awake is ignored. The response carries 1.
            if (sender is cat.behavior.FishingScene && getEventSource().isActive("fishing_sleep")) {
                // The flag keeps later idle checks on the sleep branch.
                interactionPending = true
                getEventSource().dispatch(EventSource.DogEvent(
                    "interaction_response",
                    this,
                    1
                ));
            }
        }
    }

    /**
     * Sets speed mode 2 before playing, the same mode as init; FishingFinishState later switches
     * to mode 1.
     */
    inner class FishingStartState : PlaySpineAction("fishing_start") {
        private val stateName = "startFishing";

        override fun getStateName(): String {
            return stateName;
        }

        override fun start() {
            this@FishingScene.setSpeedMode(2);
            super.start();
        }
    }

    /**
     * For a failed cast, the cola variant always shows "cola" and any other variant picks a random
     * bucket item, which may also be cola. The item is written into every trash slot, and then the
     * trash-slot alpha is updated through setBucketAlpha.
     */
    inner class FishingFailState(name: String) : PlaySpineAction(name) {
        private val stateName = "fishingFail";
        private val animationName = name

        override fun getStateName(): String {
            return stateName;
        }

        override fun start() {
            super.start();
            val attachment = if (animationName == "fishing_fail_cola") {
                "cola"
            } else {
                getBucketItems().random(Random);
            };
            val slots = getTrashItems();
            val scene = this@FishingScene;
            for (slot in slots) {
                scene.spineObject().setAttachment(slot, attachment);
            }
            setBucketAlpha(1.0f);
            setBucketAlpha(-1.0f);
        }
    }

    /**
     * The snore sound starts each time this state starts, before the sleep clip.
     */
    inner class FishingSleepIdleState : PlaySpineAction("fishing_sleep_idle") {
        private val stateName = "fishing_sleep_idle";

        override fun getStateName(): String {
            return stateName;
        }

        override fun start() {
            this@FishingScene.getSoundPlayer().play("snore.ogg");
            super.start();
        }
    }

    /**
     * Plays the finish clip under speed mode 2, and each frame's update passes a callback to
     * waitTrack on track 0 that switches the scene to mode 1.
     */
    inner class FishingFinishState : PlaySpineAction("fishing_finish") {
        private val stateName = "stopFishing";

        override fun getStateName(): String {
            return stateName
        }

        override fun start() {
            this@FishingScene.setSpeedMode(2);
            super.start();
        }

        override fun update(delta: Float) {
            val fishing = this@FishingScene;
            waitTrack(0, delta) { restoreSpeed(fishing); };
        }

        private fun restoreSpeed(scene: FishingScene) {
            scene.setSpeedMode(1);
        }
    }

    /**
     * The catch is driven by track 0 of the spine player, not by a PlaySpineAction. start sets up
     * the catch, and update adjusts the glow colours each frame and then hands delta to waitTrack
     * for track 0.
     */
    inner class FishingSuccessState : BaseCommand() {
        private val stateName = "fishingSuccess";

        /**
         * Closes the "fishing_success" activity that start dispatched.
         */
        override fun complete() {
            super.complete();
            this@FishingScene.getEventSource().cancel("fishing_success");
        }

        override fun getStateName(): String {
            return stateName
        }

        override fun update(delta: Float) {
            if (catchName == "gold_fish") {
                // Until this track time the golden fish is on the line, afterwards it is in the bucket
                val glareEndTime = 293 / 30.0f;
                val entry = this@FishingScene.getSpinePlayer().getTrackEntries()[0];
                if (entry == null) {
                    throw IllegalStateException("Required value was null.");
                }
                // glow oscillates with the scene's elapsed time and becomes the alpha factor of
                // the fish transform. The base transform is a copy of the object's transform,
                // tinted with the terrain's "light" colour for the figure's distance.
                val glow = Easing.oscillate(this@FishingScene.getElapsedSeconds(), 60.0f, 0.5f);
                val colors = ColorMath;
                val baseTransform = colors.copy(this@FishingScene.spineObject().requestColorTransform());
                this@FishingScene.getLandscape().getTerrainColor().applyTint(baseTransform, this@FishingScene.figure.getDistanceMeters(), "light");
                val fishTransform = colors.multiply(baseTransform, ColorVector(1.0f, 1.0f, 1.0f, glow));
                val trackTime = entry.getTrackTime();
                // Before about 9.77 s (293/30) the fish slot glows and the line glare shows at
                // 0.75 of the fish alpha, while the bucket glare stays at alpha 0.
                if (trackTime < glareEndTime) {
                    val glareTransform = colors.multiply(fishTransform, ColorVector(1.0f, 1.0f, 1.0f, 0.75f));
                    this@FishingScene.spineObject().setSlotColorTransform("fish", fishTransform, true);
                    this@FishingScene.spineObject().setSlotColorTransform("glare", glareTransform, true);
                    this@FishingScene.spineObject().setSlotColorTransform("glare_in_bucket", ColorMath.alphaTransform(0.0f));
                    this@FishingScene.spineObject().setSlotColorTransform("fish_in_bucket", ColorMath.alphaTransform(-1.0f));
                } else {
                    // After that the glow moves to the bucket: the bucket glare gets fade × 0.75
                    // of the fish alpha, with fade taken from Constants.progress of track time,
                    // duration and 293/30.
                    val fade = Constants.progress(trackTime, entry.getTrackDuration(), glareEndTime);
                    val glareTransform = colors.multiply(fishTransform, ColorVector(1.0f, 1.0f, 1.0f, fade * 0.75f));
                    this@FishingScene.spineObject().setSlotColorTransform("fish_in_bucket", fishTransform, true);
                    this@FishingScene.spineObject().setSlotColorTransform("glare", ColorMath.alphaTransform(0.0f));
                    this@FishingScene.spineObject().setSlotColorTransform("glare_in_bucket", glareTransform, true);
                    setFishAlpha(-1.0f);
                }
                // The ground glow is skipped in low quality. The pulse window runs from 6.4 s
                // (192/30) to about 14.97 s (449/30), and the colour (1, 0.9, 0.3) is added to the
                // first three ground entries weighted by glow × intensity × 0.5. With glow 1 and
                // intensity 1, that adds 0.5, 0.45 and 0.15.
                if (!Time.isLowQuality) {
                    val intensity = Constants.pulse(192 / 30.0f, 449 / 30.0f, trackTime);
                    val groundTransform = this@FishingScene.spineObject().requestColorTransform();
                    val colorVec = ColorVector(1.0f, 0.9f, 0.3f, (glow * intensity) * 0.5f);
                    this@FishingScene.getLandscape().getTerrainColor().applyTint(groundTransform, this@FishingScene.figure.getDistanceMeters(), "ground");
                    groundTransform[0] += colorVec.getComponents()[0] * colorVec.getComponents()[3];
                    groundTransform[1] += colorVec.getComponents()[1] * colorVec.getComponents()[3];
                    groundTransform[2] += colorVec.getComponents()[2] * colorVec.getComponents()[3];
                    this@FishingScene.spineObject().applyColorTransform();
                }
            } else {
                // An ordinary catch keeps both glare slots at alpha 0.
                this@FishingScene.spineObject().setSlotColorTransform("glare", ColorMath.alphaTransform(0.0f), true);
                this@FishingScene.spineObject().setSlotColorTransform(
                    "glare_in_bucket",
                    ColorMath.alphaTransform(0.0f)
                );
                this@FishingScene.spineObject().setSlotColorTransform("fish_in_bucket", ColorMath.alphaTransform(-1.0f));
            }
            waitTrack(0, delta);
        }

        /**
         * Picks a random fish, but on the first start with a golden target it forces gold_fish and
         * moves the clip ahead to about 3.67 s (110/30). Only in that golden case does a missing
         * track entry throw.
         */
        override fun start() {
            this@FishingScene.getEventSource().dispatch(Actor.ActivityEvent("fishing_success"));
            val entry = this@FishingScene.getAnimationTracks().setAnimation(0, "fishing_success", false, false);
            catchName = getFishItems().random(Random);
            if (this@FishingScene.fishingTarget == "goldenFish" && !goldenCaught) {
                catchName = "gold_fish";
                goldenCaught = true;
                if (entry == null) {
                    throw IllegalStateException("Required value was null.");
                }
                entry.setTrackTime(110 / 30.0f);
            }
            this@FishingScene.spineObject().setAttachment("fish", catchName);
            // Only the gold fish gets glare attachments; any other catch clears both.
            if (catchName == "gold_fish") {
                this@FishingScene.spineObject().setAttachment("glare", "fx_0003_glare_1");
                this@FishingScene.spineObject().setAttachment("glare_in_bucket", "fx_0003_glare_1");
            } else {
                this@FishingScene.spineObject().setAttachment("glare", "");
                this@FishingScene.spineObject().setAttachment("glare_in_bucket", "");
            }
            setFishAlpha(1.0f);
            setFishAlpha(-1.0f);
        }
    }

}
