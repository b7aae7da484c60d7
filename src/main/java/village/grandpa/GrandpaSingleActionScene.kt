/*
 * Plays one action picked by actionIndex (0 to 5), then finishes. buildScript first puts the
 * actor, hidden, at door point 2. Indices 0, 3, 4 and 5 are door actions played in place. Indices
 * 1 and 2 both pick FeedChickenState, which exits the house and hops along a path to point 20.
 * There it feeds twice, retraces the path, enters the house and hides. stateFactory builds each
 * command from its class. The door subclasses show the actor at the door, play a matching door
 * animation, and hide the actor again when the track ends. The candle variant also relights the
 * sprite on every frame.
 */
package village.grandpa

import character.CharacterScript
import color.ColorMath
import graphics.Oscillator
import geom.Constants
import math.Transform
import math.TransformColor
import geom.Vector2
import animal.move.BaseCommand
import animal.move.CommandRegistry
import animal.move.EnterHouseCommand
import animal.move.FinishCommand
import animal.move.JumpMoveAction
import ixritix.IxriTix
import village.life.VillageLandscape

class GrandpaSingleActionScene(actor: IxriTix, private val actionIndex: Int) : GrandpaBaseScene(
    "grandpa_single_action",
    actor
) {
    companion object

    /**
     * Shared by both queued FeedChickenState instances, because each start sets it back to true.
     */
    private var feedPending: Boolean = true

    /**
     * Left empty because buildScript queues the whole script up front, ending with FinishCommand.
     */
    override fun onIdle() {
    }

    override fun buildScript() {
        // The actor waits invisibly just in front of door point 2, with z offset 2. Door actions
        // make it visible in their start.
        val doorPoint = getPathMap().getPoint(2)
        val pt: Vector2 = doorPoint.getPosition()
        actorView.setWorldX(pt[0])
        actorView.setWorldZ(pt[1] + 2f)
        actorView.setVisible(false)

        val targets = listOf(9, 0, 1, 3)
        // An actionIndex outside 0 to 5 throws ArrayIndexOutOfBoundsException here.
        val stateClass = arrayOf(
            FistState::class,
            FeedChickenState::class,
            FeedChickenState::class,
            GunState::class,
            PeepOutState::class,
            PeepOutCandleState::class
        )[actionIndex]
        // Door actions are played in place; the others walk out along a path and come back
        if (stateClass !in listOf(
                FistState::class,
                GunState::class,
                PeepOutState::class,
                PeepOutCandleState::class
            )
        ) {
            val randomTarget = targets.random()
            val targetIdx = if (stateClass == FeedChickenState::class) 20 else randomTarget
            // The forward loop skips path[0], and the return loop runs from path.size - 2 down to
            // 0. Example: path [2, 5, 20] queues jumps to 5 and 20, then back to 5 and 2.
            val path = getPathMap().findPath(getCurrentPointId(), targetIdx)
            exitHouse()
            for (i in 1 until path.size) {
                addCommand(JumpMoveAction(path[i], JumpMoveAction.Mode.MOVE))
            }
            // FeedChickenState is queued twice, once from the factory and once directly, so the
            // feed animation plays and feeds two times.
            addCommand(stateFactory.create(stateClass))
            if (stateClass == FeedChickenState::class) {
                addCommand(FeedChickenState())
            }
            for (i in path.size - 2 downTo 0) {
                addCommand(JumpMoveAction(path[i], JumpMoveAction.Mode.MOVE))
            }
            addCommand(EnterHouseCommand())
            addCommand(CharacterScript.HideCommand())
        } else {
            addCommand(stateFactory.create(stateClass))
        }
        addCommand(FinishCommand())
    }

    /**
     * Every scene animation maps to "rotation/0", whatever the value of useRotation.
     */
    override fun mapWalkAnimation(walkAnim: String, useRotation: Boolean): String? {
        for (s in animations) {
            if (walkAnim == s) {
                return "rotation/0"
            }
        }
        return super.mapWalkAnimation(walkAnim, useRotation)
    }

    /**
     * Maps each state class to a lambda that builds a fresh instance, so each create call returns
     * a new command.
     */
    private val stateFactory = CommandRegistry().apply {
        register(FistState::class) { FistState() }
        register(FeedChickenState::class) { FeedChickenState() }
        register(GunState::class) { GunState() }
        register(PeepOutState::class) { PeepOutState() }
        register(PeepOutCandleState::class) { PeepOutCandleState() }
    }

    inner class FeedChickenState : BaseCommand() {
        override fun getName2() = "feedChicken"
        override fun start() {
            feedPending = true
            getAnimator().play(0, animations[1], false)
        }


        override fun update2(delta: Float) {
            val track = getSpineState().getTracks()[0]
            if (feedPending && track != null) {
                val progress = track.trackTime / track.trackDuration
                // Example: trackTime 0.4 of trackDuration 2.0 gives 0.2, which is over 0.15, so
                // feed(25) runs once for this playback.
                if (progress > 0.15f) {
                    getFarm().getChickens().feed(25)
                    feedPending = false
                }
            }
            waitTrack(0, delta)
        }
    }

    private val animations = arrayOf(
        "mini_scene/shake_ones_fist",
        "feed_chicken",
        "schaman",
        "mini_scene/go_out_with_a_gun",
        "mini_scene/peep_out",
        "mini_scene/peep_out_candle"
    )

    override fun getTransitionDuration(cur: String, next: String): Float {
        // Switching into the fist, gun or either peep-out animation is instant, with no blend.
        return if (next == animations[0] || next == animations[3] || next == animations[4] || next == animations[5]) {
            0f
        } else {
            super.getTransitionDuration(cur, next)
        }
    }

    /**
     * The start and finish positions are symmetric. The actor appears 100 left of door point 2, 25
     * down and 2 forward. When track 0 ends or is missing, it returns to the exact door point at y
     * 0, hidden.
     */
    abstract inner class DoorActionState(private val anim: String, private val doorName: String) : BaseCommand() {

        override fun start() {
            val doorPoint = getPathMap().getPoint(2)
            val pt: Vector2 = doorPoint.getPosition()
            actorView.setWorldX(pt[0] - 100)
            actorView.setWorldY(-25f)
            actorView.setWorldZ(pt[1] + 2f)
            setDirection(2)
            actorView.setVisible(true)
            // Places the actor one above the house's pseudo-z value while it stands in the
            // doorway.
            actorView.setPseudoZ(VillageLandscape.getHouseZ() + 1)
            val state = getSpineState()
            state.getTrackNames()[0] = ""
            getAnimator().play(0, anim, false)
            // The door runs the animation named by doorName at the scene's time scale, and idle is
            // then set on it as a looping animation.
            getFarm().getDoor().playAnimation(doorName, timeScale())
            getFarm().getDoor().setAnimation("idle", timeScale(), true)
            val headOffset = getHeadTracking().getOffset()
            // Zeroes the first and third components of the head tracking offset while the door
            // animation plays.
            headOffset.getValues()[0] = 0f
            headOffset.getValues()[2] = 0f
        }

        override fun update2(delta: Float) {
            val state = getSpineState()
            val track = state.getTracks()[0]
            if (track == null || track.isComplete) {
                val doorPoint = getPathMap().getPoint(2)
                val pt: Vector2 = doorPoint.getPosition()
                actorView.setWorldX(pt[0])
                actorView.setWorldY(0f)
                actorView.setWorldZ(pt[1])
                actorView.setVisible(false)
                complete()
            }
        }
    }

    inner class FistState : DoorActionState(animations[0], "shake one's fist") {
        override fun getName2() = "fist"
    }

    inner class GunState : DoorActionState(animations[3], "go out with a gun") {
        override fun getName2() = "gun"
    }

    inner class PeepOutState : DoorActionState(animations[4], "peep_out") {
        override fun getName2() = "peepOut"
    }

    inner class PeepOutCandleState : DoorActionState(animations[5], "peep_out_candle") {
        override fun getName2() = "peepOutCandle"

        /**
         * A missing track completes at once without hiding the actor or restoring colours. A
         * finished track hides the actor and restores colours first.
         */
        override fun update2(delta: Float) {
            val track = getSpineState().getTracks()[0]
            if (track == null) {
                complete()
                return
            }
            if (track.isComplete) {
                val doorPoint = getPathMap().getPoint(2)
                val pt: Vector2 = doorPoint.getPosition()
                actorView.setWorldX(pt[0])
                actorView.setWorldY(0f)
                actorView.setWorldZ(pt[1])
                actorView.setVisible(false)
                restoreColors()
                complete()
                return
            }
            // Candle light fades in and out over the animation and flickers with time
            val progress = track.trackTime / track.trackDuration
            val fade = Constants.smoothStep(progress, 0.0f, 0.11818182f) * Constants.smoothStep(
                progress, 1f, 0.8954545f
            )
            val flicker = Oscillator.wave(getElapsedTime(), 30f, 0.25f)
            val a = fade * flicker
            val red = 1f
            val green = 0.6f
            val blue = 0.1f
            // The candle tint is orange, (1, 0.6, 0.1), with the faded, flickering strength a as
            // its alpha.
            val tt = TransformColor(red, green, blue, a)
            val daylight = Oscillator.normalize(getLandscapeContext().getLightModel().daylight.getValue())
            val colorTransform = spineObject.requestColorTransform()
            // The copy is taken before applyLight, so the mix below can blend back toward the
            // pre-light transform.
            val original = ColorMath.copy(colorTransform)
            getLandscapeContext().getLightModel()
                .applyLight(colorTransform, actorView.distanceMeters, "light")
            val color = Transform(tt.getValues()[0], tt.getValues()[1], tt.getValues()[2])
            val alpha = tt.getValues()[3]
            // Example: a = 0.8 gives premultiplied (0.8, 0.48, 0.08), and halving gives ambient
            // (0.4, 0.24, 0.04).
            val premultiplied = Transform(
                color.getValues()[0] * alpha,
                color.getValues()[1] * alpha,
                color.getValues()[2] * alpha
            )
            val ambient = Transform(
                premultiplied.getValues()[0] * 0.5f,
                premultiplied.getValues()[1] * 0.5f,
                premultiplied.getValues()[2] * 0.5f
            )
            // The normalized daylight value weights the mix between the candle-lit transform and
            // the original one.
            spineObject.setColorTransform(
                ColorMath.mix(
                    ColorMath.multiply(colorTransform, TransformColor(ambient, 1f)),
                    original,
                    daylight
                )
            )
            spineObject.applyColorTransform()
            // The candle and flame slots are scaled by 1.75 and take alpha a.
            spineObject.setSlotColorTransform(
                "candle",
                ColorMath.multiply(
                    colorTransform,
                    TransformColor(
                        Transform(1.75f),
                        tt.getValues()[3]
                    )
                ), true
            )
            spineObject.setSlotColorTransform(
                "flame",
                ColorMath.multiply(
                    colorTransform,
                    TransformColor(
                        Transform(1.75f),
                        tt.getValues()[3]
                    )
                ), true
            )
            // The glare slot gets the tint times 1.75, which is (1.75, 1.05, 0.175), at 0.6 of the
            // candle alpha.
            val glare = Transform(tt.getValues()[0], tt.getValues()[1], tt.getValues()[2])
            spineObject.setSlotColorTransform(
                "fx_0003_glare_2",
                ColorMath.multiply(
                    colorTransform,
                    TransformColor(
                        Transform(
                            glare.getValues()[0] * 1.75f,
                            glare.getValues()[1] * 1.75f,
                            glare.getValues()[2] * 1.75f
                        ),
                        tt.getValues()[3] * 0.6f
                    )
                ), true
            )
        }
    }
}
