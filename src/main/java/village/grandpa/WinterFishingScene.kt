/*
 * Runs grandpa's winter ice-fishing scene. He walks or teleports to the spot and drills a hole,
 * and then each updateState queues one random step: idle, falling asleep, a failed catch or a
 * caught fish. Sleep is held as the "fishing_sleep" activity in the event source, and that gates
 * both staying asleep and replies to interaction requests from the cat's FishingScene. After 180
 * of elapsed time the finish is queued. A bucket actor is created hidden and loaded
 * asynchronously. The bucket prop is detached when the start animation begins and attached again
 * after the finish.
 */
package village.grandpa

import animal.move.BaseCommand
import animal.move.ClearAction
import animal.move.EndAction
import animal.move.PlaySpineAction
import animal.move.TimedAction
import animal.move.GoToAction
import cat.behavior.FishingScene
import village.grandpa.FishingScene as GrandpaFishingScene
import events.EventSource
import ixritix.IxriTix
import village.life.Actor
import util.TimeScale
import kotlin.random.Random
import color.ColorMath
import graphics.Easing
import geom.Constants
import geom.Vector2
import mathutil.Tint

class WinterFishingScene(actor: IxriTix) : GrandpaBaseScene("grandpa_winter_fishing", actor), EventSource.EventListener {
    private var interacted = false
    private var fishName = ""

    /**
     * The garbage, fish and glare slots are emptied before the base cleanup, so no caught item
     * stays shown.
     */
    override fun clearAttachments(c: BaseCommand) {
        spineObject().setAttachment("garbage", "")
        spineObject().setAttachment("fish", "")
        spineObject().setAttachment("fx_0003_glare_3", "")

        super.clearAttachments(c)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        if (listOf(
                        "winter_fishing/start",
                        "winter_fishing/success",
                        "winter_fishing/fail",
                        "winter_fishing/fail_cola").contains(next)) {
            return 0f
        }
        return super.getTransitionTime(cur, next)
    }

    override fun isWalkAllowed(baseAnim: String): Boolean {
        // He never walks during his animations in this scene.
        return false
    }

    override fun getPlaybackScale(): Float {
        // Playback speed follows the global TimeScale.
        return TimeScale.value()
    }

    override fun onDeactivate() {
        eventSource().removeListener(this)
        // However the scene ends (a busting cat ends it early), the cat's fishing gate closes.
        eventSource().cancel("fishing")
    }

    override fun listenForInteraction() {
        eventSource().addListener("interaction_request", this)
    }

    override fun onEnter() {
        // This announces the "fishing" activity that onDeactivate and updateState later cancel.
        eventSource().dispatch(Actor.ActivityEvent("fishing"))

        if (isStepDone(1)) {
            teleportTo(18)
            setStepDone(1)
        } else {
            walkIn()
        }

        addCommand(GoToAction(40))
        addCommand(FaceAction(1))
        addCommand(AnimAction("winter_fishing/start"))
        addCommand(AnimAction("winter_fishing/drill_hole"))
        addCommand(AnimAction("winter_fishing/start_2"))

        // The bucket prop is attached here and detached again when the start animation begins.
        props().attachAt(1, 1, "bucket", null, 0f, 1f, Vector2(0f, -40f))
    }

    override fun onEvent(event: Any?) {
        onInteractionRequest(event as EventSource.DogEvent)
    }

    /**
     * After 180 a sleeping grandpa wakes and the finish is queued and nothing else, so no catch
     * can start after the wrap-up.
     */
    override fun updateState() {
        if (elapsed() > 180) {
            // Cancelling "fishing" here closes the cat's gate before the wrap-up.
            eventSource().cancel("fishing")
            if (eventSource().isActive("fishing_sleep")) endSleep()
            addFinishActions()
            return
        }

        if (eventSource().isActive("fishing_sleep")) {
            // Once the cat has interacted, he stays asleep for every later update. Otherwise each
            // update has an 80% chance to keep him asleep.
            if (interacted || Random.nextFloat() < 0.8f) {
                addCommand(SleepAnimation())
                return
            }
            endSleep()
        }

        // Chances per update: idle 70%, sleep 12%, fail 5.4% (cola 1.62%, plain 3.78%), success
        // 12.6%.
        if (Random.nextFloat() < 0.7f) {
            addCommand(AnimAction("winter_fishing/idle"))
            return
        }

        if (Random.nextFloat() < 0.4f) {
            startSleep()
            return
        }

        if (Random.nextFloat() < 0.3f) {
            if (Random.nextFloat() < 0.3f) {
                addCommand(FailAnimation("winter_fishing/fail_cola"))
            } else {
                addCommand(FailAnimation("winter_fishing/fail"))
            }
            return
        }

        addCommand(AnimAction("winter_fishing/success"))
    }

    fun onInteractionRequest(event: EventSource.DogEvent) {
        if (event.name == "interaction_request") {
            // A request without a sender throws here.
            val target = checkNotNull(event.getSender())
            // Answered only while asleep; a request while he is awake is ignored.
            if (target is FishingScene && eventSource().isActive("fishing_sleep")) {
                interacted = true
                // The reply carries this scene as sender and 1 as its value.
                eventSource().dispatch(EventSource.DogEvent("interaction_response", this, 1))
            }
        }
    }

    override fun createBucket() {
        super.createBucket()

        val bucket = IxriTix(landscapeView())
        // The bucket actor starts hidden. It is added to the container only after loading, and
        // only if the village is not disposed by then.
        bucket.isVisible = false
        bucket.name = "bucket"
        bucket.assetName = "grandpa"
        bucket.assetSource = "grandpa"
        bucket.skinNames = arrayOf("bucket.skel")
        bucket.idleAnimation = "animation"
        bucket.scale = 1f
        bucket.loadThen { attachBucket(bucket, it) }
    }

    private fun addFinishActions() {
        addCommand(AnimAction("winter_fishing/finish"))
        addCommand(GoToAction(2))
        addCommand(ClearAction())
        addCommand(ExitAction())
        addCommand(EndAction())
    }

    private fun endSleep() {
        eventSource().cancel("fishing_sleep")
        addAnimation("winter_fishing/sleep/finish")
    }

    private fun startSleep() {
        eventSource().dispatch(Actor.ActivityEvent("fishing_sleep"))
        addAnimation("winter_fishing/sleep/start")
    }

    private fun attachBucket(bucket: IxriTix, it: IxriTix) {
        if (!village.isDisposed) {
            container().addChild(bucket)
        }
    }

    inner class AnimAction(animationName: String) : BaseCommand() {
        private val animName = animationName
        /**
         * Each step plays once on track 0. The block passed to waitTrack attaches the bucket again
         * for the finish animation.
         */
        private val label = "action($animationName)"

        override fun getName2(): String {
            return label
        }

        override fun start() {
            animationTrack().play(0, animName, false)
            when (animName) {
                "winter_fishing/start" -> props().detach("bucket")
                "winter_fishing/success" -> {
                    // A fish is picked at random. Only the last item in the fish list gets the
                    // glare attachment.
                    fishName = GrandpaFishingScene.getFishItems().random(Random)
                    spineObject().setAttachment("fish", fishName)

                    if (fishName == GrandpaFishingScene.getFishItems().last()) {
                        spineObject().setAttachment("fx_0003_glare_3", "fx_0003_glare_1")
                    }
                }
            }
        }

        override fun update2(delta: Float) {
            if (animName == "winter_fishing/success" && fishName == "gold_fish") {
                // 185/30 is about 6.17. The fish and glare are tinted only before that track time,
                // and the glare at 0.75 of the fish alpha.
                val duration = 185 / 30f
                val trackEntry = checkNotNull(ixriTix().getTrackEntries()[0])
                val alpha = Easing.fade(elapsed(), 60f, 0.5f)

                // tint fish
                var fishTransform = ColorMath.copy(spineObject().requestColorTransform())
                landscapeView().getTerrainColor().applyTint(fishTransform, figure.distanceMeters, "light")
                val tint = Tint(1f, 1f, 1f, alpha)
                fishTransform = ColorMath.multiply(fishTransform, tint)

                val time = trackEntry.trackTime
                if (time < duration) {
                    val glareTransform = ColorMath.multiply(fishTransform, Tint(1f, 1f, 1f, 0.75f))
                    spineObject().setSlotColorTransform("fish", fishTransform, true)
                    spineObject().setSlotColorTransform("fx_0003_glare_3", glareTransform, true)
                }

                // tint surface
                val groundTransform = spineObject().requestColorTransform()
                // t is normalized between 64/30 and 213/30 of track time. With alpha 1 and t 0.5,
                // the gold alpha is 0.25, which adds 0.25, 0.225 and 0.075 to the ground red,
                // green and blue.
                val t = Constants.normalize(time, 64 / 30f, 213 / 30f)
                val gold = Tint(1f, 0.9f, 0.3f, alpha * t * 0.5f)
                landscapeView().getTerrainColor().applyTint(groundTransform, figure.distanceMeters, "ground")
                groundTransform[0] += gold.values[0] * gold.values[3]
                groundTransform[1] += gold.values[1] * gold.values[3]
                groundTransform[2] += gold.values[2] * gold.values[3]
                spineObject().applyColorTransform()
            }

            waitTrack(0, delta) {
                when (animName) {
                    "winter_fishing/finish" -> props().attachAt(1, 1, "bucket", null, 0f, 1f, Vector2(0f, -40f))
                }
            }
        }
    }

    inner class FailAnimation(private val animationName: String) : PlaySpineAction(animationName) {
        private val label = "fishingFail"

        override fun getName2(): String {
            return label
        }

        override fun start() {
            super.start()

            // pick loot
            var loot = animationName
            // The cola fail always shows "cola". Any other fail shows a random bucket item.
            if (loot != "winter_fishing/fail_cola") {
                loot = GrandpaFishingScene.getBucketItems().random(Random)
            } else {
                loot = "cola"
            }
            spineObject().setAttachment("garbage", loot)
        }
    }

    inner class SleepAnimation : PlaySpineAction("winter_fishing/sleep/default") {
        private val label = "winter_fishing/sleep/default"

        override fun getName2(): String {
            return label
        }

        override fun start() {
            // The snore starts before the sleep animation begins.
            audioOwner().play("snore.ogg")
            super.start()
        }
    }

    companion object
}
