/*
 * Runs a scene in which grandpa plays fetch with the village dog. start() posts the fetch events,
 * asks the dog to begin its fetch script and attaches the stick and sausage props. onStart() walks
 * grandpa to spot 1, and onIdle() polls every 100 ms, queuing the next action from the dog's
 * distance, the throws left and endRequested. The inner actions share progress, stickInFlight,
 * throwCount and sausageVisible to move the props, and onFinish() disposes both props after
 * start() has created them.
 */
package village.grandpa

import animal.move.BaseCommand
import animal.move.EndAction
import animal.move.SetFlagAction
import action.WaitAction
import color.ColorMath
import dog.FetchBehavior
import events.EventSource
import village.fishing.FishingActions
import fishing.FishingCommands
import mathutil.MathUtil
import geom.Vector2
import village.location.Location
import range.Range
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineTrackEntry
import ixritix.AnimationEvent
import ixritix.IxriTix
import util.RandomUtil
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

class DogFetchScene(actor: IxriTix): GrandpaBaseScene("grandpa_dog_play", actor) {
    var stickSprite: IxriTix? = null
        private set
    var sausageSprite: IxriTix? = null
        private set

    /**
     * Drawn once from defaultSize. SausageAction.start and ThrowInMouthAction.start (which
     * ThrowOverAction inherits) each decrement it, and once it is no longer positive with the dog
     * nearby, onIdle queues the closing pet sequence.
     */
    private var throwCount = RandomUtil.nextInRange(getRandom(), defaultSize)
    /**
     * Flight fraction shared by both throw actions: 0 before the stick is released, 1 on arrival.
     * ThrowInMouthAction reads any value above 1e-6 outside a flight as "already thrown" and
     * completes.
     */
    private var progress = 0f

    /**
     * Passes 1 or 0 to ColorMath.colorTransform and applies it to the "sosiska" slot, so the
     * slot's colour follows the flag.
     */
    private var sausageVisible = true
        set(value) {
            field = value
            val t = ColorMath.colorTransform(if (value) 1f else 0f)
            getSpine().setSlotColorTransform("sosiska", t)
        }

    /**
     * Set by the throw animation's "stick" event. Cleared when the flight reaches progress 1 or
     * when the dog's one-shot dispatcher listener fires.
     */
    private var stickInFlight = false

    /**
     * Checked by onIdle and at the top of both throw actions, which complete at once when it is
     * set.
     */
    var endRequested = false

    private fun isRoadReady(): Boolean {
        val dogScript = getDogScript()
        // Needs a FetchBehavior script at ROAD level and a dog alpha of at least 0.9; a null
        // script yields false.
        return dogScript != null && dogScript.level == Location.Type.ROAD && getDog().content.alpha >= 0.9f
    }

    private fun getDog() = village.dog

    private fun getDogScript(): FetchBehavior? {
        return getDog().currentScript as? FetchBehavior
    }

    override fun start() {
        super.start()

        val slot = getSlot()
        // The "dog_fetch" event carries the slot and a true flag, and onFinish cancels it by that
        // name.
        getEvents().post(EventSource.DogEvent("dog_fetch", this, slot, true))
        getEvents().post(EventSource.DogEvent("dog_fetch_start", this, getSlot()))

        // The dog's fetch script is started only when it is missing or not yet road-ready, and
        // only once the dog reports ready.
        if (getDogScript() == null || !isRoadReady()) {
            getDog().runWhenReady {
                getDog().startFetch()
            }
        }

        stickSprite = attachProp("stick", "animation", 0.78124994f) {
            it.getSpineObject().setDefaultMix(0f)
            it.getSpineObject().setAnimation(0, "animation", true)
        }
        sausageSprite = attachProp("sosiska", "animation", 0.78124994f) {
            it.getSpineObject().setDefaultMix(0f)
            it.getSpineObject().setAnimation(0, "animation", true)
        }
    }

    override fun onFinish() {
        // Undoes start(): cancels the event posted there and disposes both props, leaving the
        // fields pointing at disposed objects.
        getEvents().cancel("dog_fetch")
        getEvents().post(EventSource.DogEvent("dog_fetch_finish", this))
        stickSprite?.dispose()
        sausageSprite?.dispose()
    }

    override fun onStart() {
        val dogScript = getDogScript()
        // A dog that has a fetch script but is neither at spot 2 nor road-ready ends the scene at
        // once. A dog with no fetch script does not, so onIdle waits for it instead.
        if (dogScript != null && !isAtSpot(2) && !isRoadReady()) {
            finish()
            return
        }

        // If grandpa is already at spot 1 he only shifts 30 units up within it. Otherwise he
        // leaves the house, stretches if needed and the fishing actions are idle, then walks to
        // spot 1 and pauses.
        if (isAtSpot(1)) {
            moveTo(1, Vector2(0f, 30f))
            occupySpot(1)
        } else {
            exitHouse()
            if (getGrandpaData().needsStretch() && !getFishingActions().isBusy()) {
                addCommand(StretchState())
            }
            addCommand(WaitAction(1, Vector2(0f, 30f), true))
            addCommand(FishingCommands.Delay(1))
        }
        getFishingActions().setMode(FishingActions.Mode.TARGET, getDog())
    }

    override fun onIdle() {
        val dogScript = getDogScript()
        // The end request comes as the dog's fetch script leaves, so it is taken before the wait
        // for that script, and nothing more is queued after the end sequence.
        if (endRequested) {
            if (village.dog.isPettable()) {
                addCommand(PetHeadAction())
            }
            addCommand(EndGameAction())
            addCommand(WaitAction(2))
            addCommand(ExitCommand())
            addCommand(FishingCommands.Pause())
            addCommand(EndAction())
            return
        }

        // No script, or a script not ready to fetch, means retrying after 100 ms with nothing
        // queued.
        if (dogScript == null) {
            sleep(100L)
            return
        }

        if (!dogScript.isFetchReady()) {
            sleep(100L)
            return
        }

        // Only horizontal distance counts. For example, grandpa at x 100 and the dog at x 350 are
        // 250 apart, so a throw-in-mouth or a sausage is chosen at random.
        if (abs(actor.getWorldX() - dogScript.actor.getWorldX()) > 200f) {
            when (getRandom().nextInt(2)) {
                0 -> {
                    addCommand(ThrowInMouthAction())
                    addCommand(SetFlagAction(false))
                    getEvents().post(EventSource.DogEvent("dog_fetch_jump", this))
                }

                1 -> {
                    addCommand(SausageAction())
                    addCommand(SetFlagAction(false))
                    getEvents().post(EventSource.DogEvent("dog_fetch_sausage", this))
                }
            }
        } else if (throwCount > 0) {
            when (getRandom().nextInt(2)) {
                0 -> {
                    // This choice queues no command and only posts the event, so the next poll
                    // picks again.
                    getEvents().post(EventSource.DogEvent("dog_fetch_go_to_initial", this))
                }
                1 -> {
                    // The angle becomes the throw force: it shifts the landing x by 40 plus this
                    // value and is sent with the start event.
                    val angle = getRandom().nextInt(-120, 120)
                    addCommand(ThrowOverAction(angle.toFloat()))
                    addCommand(SetFlagAction(false))
                    getEvents().post(EventSource.DogEvent("dog_fetch_throwover_start", this, angle))
                }
            }
        } else {
            getEvents().post(EventSource.DogEvent("dog_fetch_pet", this))
            addCommand(PetHeadAction())
            addCommand(EndGameAction())
            addCommand(WaitAction(2))
            addCommand(ExitCommand())
            addCommand(FishingCommands.Pause())
            addCommand(EndAction())
        }

        sleep(100L)
    }

    inner class SausageAction : BaseCommand() {
        override val name = "sausage"

        override fun update(dt: Float) {
            waitUntil(dt) {
                // Nothing happens until track 0 (the "dog/sosiska" animation started in start())
                // is missing or complete.
                val track = getAnimator().getTrackEntries()[0]
                val sausage = checkNotNull(sausageSprite)

                if (track == null || track.isComplete()) {
                    val dogTransform = getAnimator().getBonePosition("sosiska")

                    // Once handed off (slot hidden), the prop only eases, even after the dog has
                    // taken it, so an eaten sausage is not shown again.
                    if (sausage.isVisible() || !sausageVisible) {
                        // Shrink the sausage and pull it toward the mouth until it reaches its resting scale
                        val scale = sausage.getScale()
                        // The scale and y gaps keep exp(-dt) of their size each update,
                        // independent of frame rate. For example, dt 0.5 leaves about 61% of the
                        // gap.
                        val decay = kotlin.math.exp(-dt)
                        sausage.setScale(0.70312494f + (scale - 0.70312494f) * decay)
                        val y = sausage.getWorldY()
                        // The target is the bone's y plus 5 from mouthOffset plus 6, that is 11
                        // above the bone.
                        val targetY = dogTransform.getCoords()[1] + mouthOffset.getCoords()[1] + 6f
                        sausage.setWorldY(targetY + (y - targetY) * decay)
                        // This is the waitUntil result: the action finishes once the scale is
                        // within 0.01 of its resting value.
                        abs(sausage.getScale() - 0.70312494f) < 0.01f
                    } else {
                        // This is the first pass after the animation: the slot is hidden and the
                        // prop appears at the bone plus mouthOffset, at grandpa's depth. It
                        // returns false so easing begins on the next update.
                        sausageVisible = false
                        sausage.setVisible(true)
                        sausage.setWorldPositionXY(dogTransform.add(mouthOffset))
                        sausage.setWorldZ(this@DogFetchScene.actor.getWorldZ())
                        false
                    }
                } else {
                    false
                }
            }
        }

        override fun start() {
            throwCount--
            sausageVisible = true
            // The prop of an earlier sausage goes, so this one is handed off from the slot again.
            sausageSprite?.setVisible(false)

            // Zeroes the first three values of the motion transform before the sausage animation
            // runs on track 0.
            val transform = motion().transform
            transform.getValues()[2] = 0f
            transform.getValues()[0] = 0f
            transform.getValues()[1] = 0f
            getAnimationPlayer().startAnimation(0, "dog/sosiska", false)
        }
    }

    open inner class ThrowInMouthAction : BaseCommand() {
        override val name = "throwInMouth"

        override fun update(dt: Float) {
            if (endRequested) {
                complete()
                return
            }

            // There are three phases: in flight, the stick is interpolated; after a flight, the
            // action completes; before release, the stick eases to the hand while the dog stands
            // still, and the action completes if the dog moves.
            if (stickInFlight) {
                val dogScript = checkNotNull(getDogScript())
                val track = checkNotNull(dogScript.getAnimator().getTrackEntries()[0])
                // Seconds until the dog's track reaches one second. Adding (1 - progress) * dt /
                // timeLeft makes progress reach 1 as that moment arrives. For example, progress
                // 0.5, dt 0.1 and timeLeft 0.5 give 0.6.
                val timeLeft = (30f / 30f - track.getTrackTime()) / track.getTimeScale()
                val grandpaPos = Vector2(this@DogFetchScene.actor.getWorldX(), this@DogFetchScene.actor.getWorldY())
                // The stick starts at grandpa plus (-95, -83) and lands at the dog plus (36, -70).
                val fromPos = grandpaPos.add(sausageOffset)
                val dogPos = Vector2(dogScript.actor.getWorldX(), dogScript.actor.getWorldY())
                val targetPos = dogPos.subtract(petHeadOffset)
                progress += (1f - progress) * dt / timeLeft
                val pos = fromPos.add(targetPos.subtract(fromPos).multiply(progress))
                val stick = checkNotNull(stickSprite)

                stick.setWorldX(pos.getCoords()[0])
                stick.setWorldY(pos.getCoords()[1])
                stick.setWorldZ(this@DogFetchScene.actor.getWorldZ())
                stick.setScale(stickScale.getCoords()[0] + (stickScale.getCoords()[1] - stickScale.getCoords()[0]) * progress)
                // The rotation runs from -37 to -397 degrees, and 0.017453292 (π/180) converts it
                // to radians.
                stick.setRotation((throwStickOffset.getCoords()[0] + (throwStickOffset.getCoords()[1] - throwStickOffset.getCoords()[0]) * progress) * 0.017453292f)

                if (progress >= 1f) {
                    stickInFlight = false
                    // After the catch, progress stays at 1, so the next update completes the
                    // action.
                    stick.setVisible(false)
                    getEvents().post(EventSource.DogEvent("dog_fetch_catch", this@DogFetchScene))
                }
            } else if (progress > 1e-6f) {
                complete()
            } else {
                val dogScript = getDogScript()
                val dogMotion = dogScript?.getMotion()
                if (dogMotion == null || !dogMotion.isMoving()) {
                    advanceStick(dt)
                } else {
                    complete()
                }
            }
        }

        override fun start() {
            if (endRequested) {
                complete()
                return
            }

            throwCount--
            progress = 0f
            stickInFlight = false

            val track = getAnimationPlayer().playAnimation(0, "dog/throw_stick", false, true)
            // The "stick" event (type 5) starts the flight by setting stickInFlight.
            track?.setListener { state, type, entry, name ->
                onThrowEvent(state, type, entry, name)
            }

            val dogScript = checkNotNull(getDogScript())
            // Earlier listeners are removed first, so only this one-shot listener can end the
            // flight from the dog's side.
            dogScript.getEventDispatcher().removeAll()
            dogScript.getEventDispatcher().addOnce {
                stickInFlight = false
                stickSprite?.setVisible(false)
            }
        }

        // The "stick" event (type 5) marks the moment the stick leaves the hand
        private fun onThrowEvent(state: SpineAnimationState, type: Int, entry: SpineTrackEntry, name: String) {
            if (type == 5 && name == "stick") {
                stickInFlight = true
                stickSprite?.setVisible(true)
            }
        }
    }

    // Eases the stick toward the hand until the current track has run past 20 frames, then hides it
    private fun advanceStick(dt: Float) {
        val stick = checkNotNull(stickSprite)
        val track = checkNotNull(getAnimator().getTrackEntries()[0])

        // normalize maps 20/30 s to 1, so any track time beyond about 0.67 s hides the stick.
        if (MathUtil.normalize(track.getTrackTime(), 0f, 20 / 30f) > 1f) {
            stick.setVisible(false)
            return
        }

        val stickPos = stick.getWorldPositionXY()
        val endPos = actor.getWorldPositionXY().add(stickStartOffset)
        // The stick keeps exp(-4 dt) of its distance to grandpa plus (-45, 0). For example, dt
        // 0.25 leaves about 37%.
        val decay = kotlin.math.exp(-dt * 4f)
        stick.setWorldPositionXY(endPos.add(stickPos.subtract(endPos).multiply(decay)))
    }

    inner class PetHeadAction : BaseCommand() {
        override val name = "petHead"

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }

        override fun start() {
            // Switches the fishing actions away from targeting the dog, then waits for the pet
            // animation on track 0.
            getFishingActions().setMode(FishingActions.Mode.RANDOM)
            getAnimationPlayer().play(0, AnimationEvent("dog/pet_the_dog", false, false, false, 1f))
        }
    }

    /**
     * This action inherits start(), so it also decrements throwCount and waits for the "stick"
     * event before flying.
     */
    inner class ThrowOverAction(private val throwForce: Float) : ThrowInMouthAction() {
        override val name = "throwOver"

        override fun update(dt: Float) {
            if (endRequested) {
                complete()
                return
            }

            if (stickInFlight) {
                val grandpaPos = Vector2(this@DogFetchScene.actor.getWorldX(), this@DogFetchScene.actor.getWorldY())
                val fromPos = grandpaPos.add(sausageOffset)
                // The landing point is spot 5 moved left by 40 + throwForce, with y set to 0. For
                // example, spot x 600 and force -100 give x 660.
                val targetPos = getSpots().getSpot(5).getPosition()
                targetPos.getCoords()[0] -= 40f + throwForce
                targetPos.getCoords()[1] = 0f

                // The flight lasts one second: progress rises by dt and is clamped to 0..1.
                progress += dt / 1f
                progress = min(max(progress, 0f), 1f)

                val pos = fromPos.add(targetPos.subtract(fromPos).multiply(progress))
                val stick = checkNotNull(stickSprite)

                stick.setWorldX(pos.getCoords()[0])
                stick.setWorldY(pos.getCoords()[1])
                stick.setWorldZ(this@DogFetchScene.actor.getWorldZ())
                stick.setScale(stickScale.getCoords()[0] + (stickScale.getCoords()[1] - stickScale.getCoords()[0]) * progress)
                stick.setRotation((throwOverStart.getCoords()[0] + (throwOverStart.getCoords()[1] - throwOverStart.getCoords()[0]) * progress) * 0.017453292f)

                if (progress >= 1f) {
                    // This action completes straight on arrival, without the catch event or hiding
                    // the stick.
                    stickInFlight = false
                    complete()
                }
            } else {
                advanceStick(dt)
            }
        }
    }

    inner class EndGameAction : BaseCommand() {
        override val name = "endGame"

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }

        override fun start() {
            this@DogFetchScene.getFishingActions().setMode(FishingActions.Mode.RANDOM)
            stickSprite?.setVisible(false)
            getEvents().post(EventSource.DogEvent("dog_fetch_finish", this@DogFetchScene))
            // complete() runs inside start(), after the fishing mode reset, the stick hide and the
            // "dog_fetch_finish" post; onFinish posts that event again.
            complete()
        }
    }

    companion object {
        /**
         * These are the bounds passed to RandomUtil.nextInRange for throwCount.
         */
        private val defaultSize = Range(3, 5)
        val stickStartOffset = Vector2(-45f, 0f)
        val stickEndOffset = Vector2(45f, 5f)
        val sausageOffset = Vector2(-95f, -83f)
        val petHeadOffset = Vector2(-36f, 70f)
        val throwOverOffset = Vector2(-45f, -0f)
        val throwStickOffset = Vector2(-37f, -397f)
        val stickScale = Vector2(0.75f, 0.75f)
        val mouthOffset = Vector2(-9f, 5f)
        val rotationBase = mouthOffset.getCoords()[0] + -90f
        val throwOverStart = Vector2(143f, -540f)
    }
}
