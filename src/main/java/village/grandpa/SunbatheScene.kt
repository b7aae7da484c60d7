/*
 * In this sunbathing scene, grandpa takes a random naked skin, gets to a start spot and plays
 * sunbathe/start. nextCommand then chains weighted idle and stomach animations. When a "rain"
 * event arrives or more than 120 seconds pass, it queues the end animation, a turn, a stop, the
 * exit command and a reset. The scene listens for "rain" from doStart until doFinish. Every
 * sunbathe animation runs at 0.75, and the stomach animations cannot be interrupted.
 */
package village.grandpa

import ixritix.IxriTix
import animal.move.JumpMoveAction
import animal.move.PlaySpineAction
import animal.move.ResetAction
import animal.move.StopAction
import animal.move.TurnAction
import events.EventSource
import chance.WeightedPicker
import geom.Vector2
import xh.BaseScene

class SunbatheScene(actor: IxriTix) : GrandpaBaseScene("grandpa_sunbathe", actor), EventSource.EventListener {

    private val sunbatheSpeed = 0.75f
    /**
     * Once set by a "rain" event, the next nextCommand takes the ending branch.
     */
    private var rainStarted: Boolean = false
    private val sunbatheAnims = arrayOf(
            "sunbathe/start",
            "sunbathe/end",
            "sunbathe/idle",
            "sunbathe/idle2",
            "sunbathe/idle_stomach",
            "sunbathe/rotation",
            "sunbathe/rotation2")

    override fun doFinish() {
        super.doFinish()
        events().removeListener(this)
    }

    fun onRainEvent(event: EventSource.DogEvent) {
        // Events with any other name are ignored.
        if (event.name == "rain") {
            rainStarted = true
        }
    }

    override fun canInterrupt(baseAnim: String): Boolean {
        // idle_stomach and both rotations always play through. start, end, idle and idle2 are left
        // to the parent class.
        if (listOf(sunbatheAnims[4], sunbatheAnims[5], sunbatheAnims[6]).contains(baseAnim)) {
            return false
        }
        return super.canInterrupt(baseAnim)
    }

    override fun getAfterAnimation(walkAnim: String, flag: Boolean): String? {
        if (walkAnim == sunbatheAnims[1]) {
            // After sunbathe/end, rotation/0 follows only when flag is true.
            return if (flag) "rotation/0" else null
        }
        return super.getAfterAnimation(walkAnim, flag)
    }

    override fun getAnimationTimeScale(index: Int, name: String): Float {
        for (animName in sunbatheAnims) {
            if (animName == name) return sunbatheSpeed
        }
        return super.getAnimationTimeScale(index, name)
    }

    override fun doStart() {
        // diff lies in [0.4, 0.6).
        val diff = 0.4f + randomizer().nextFloat() * 0.2f
        val startType = randomizer().nextInt(3)
        // Only start type 1 yields start spot 1. Types 0 and 2 yield 0.
        val startSpot = when (startType) {
            0 -> 0
            2 -> 0
            1 -> 1
            else -> 0
        }
        // Type 0 uses diff times the vector from ground point 2 to point 0, and type 1 uses the
        // one from point 3 to point 1. Type 2 gives (50 * diff, 100), so diff 0.5 yields (25,
        // 100). Only x is used below.
        val offset = when (startType) {
            0 -> ground().point(0).position().sub(ground().point(2).position()).mul(diff)
            1 -> ground().point(1).position().sub(ground().point(3).position()).mul(diff)
            else -> Vector2(50f * diff, 100F)
        }

        getGrandpa().setSkin(GrandpaBaseScene.nakedAnimations.random())
        // If placement at 1 fails, grandpa leaves home and jumps there; start spot 1 first jumps
        // to spot 3.
        if (canPlace(1)) {
            placeAt(startSpot, offset.x())
            // Start spot 0 keeps the current direction. Spot 1 turns grandpa to direction 1.
            if (startSpot != 0) {
                setDirection(1)
            }
        } else {
            leaveHome()
            if (startSpot == 1) {
                addCommand(JumpMoveAction(3, JumpMoveAction.Mode.MOVE))
            }
            val spot = when (startSpot) {
                1 -> 1
                3 -> 3
                2 -> 2
                else -> 0
            }
            // The final jump lands on the start spot, shifted by the offset's x.
            val act = JumpMoveAction(spot, JumpMoveAction.Mode.MOVE_OFFSET)
            act.setOffsetX(offset.x())
            addCommand(act)
        }
        // Queued after the placement or the jumps, and before the parent's doStart runs.
        addCommand(PlaySpineAction(sunbatheAnims[0]))
        super.doStart()
        // Removed again in doFinish.
        events().addListener("rain", this)
    }

    override fun nextCommand() {
        // True while track 0 plays idle_stomach or rotation, the animation that leads onto the
        // stomach.
        val onStomach = listOf(sunbatheAnims[4], sunbatheAnims[5]).contains(skeleton().trackAnimationNames[0])

        // The scene keeps sunbathing while there is no rain and elapsed time is at most 120.
        if (!rainStarted && !(elapsedTime() > 120.0f)) {
            if (onStomach) {
                // Weights 3:1 give idle_stomach 75% and rotation2 25%.
                val choice = WeightedPicker(arrayOf(Pair(3.0f, 0), Pair(1.0f, 1))).pick()
                if (choice == 0) {
                    addCommand(PlaySpineAction(sunbatheAnims[4]))
                } else {
                    addCommand(PlaySpineAction(sunbatheAnims[6]))
                }
            } else {
                // Weights 2:2:1 give idle and idle2 40% each and rotation 20%, which starts the
                // stomach branch next time.
                val choice = WeightedPicker(arrayOf(Pair(2.0f, 0), Pair(2.0f, 1), Pair(1.0f, 2))).pick()
                when (choice) {
                    0 -> {
                        addCommand(PlaySpineAction(sunbatheAnims[2]))
                    }
                    1 -> {
                        addCommand(PlaySpineAction(sunbatheAnims[3]))
                    }
                    else -> {
                        addCommand(PlaySpineAction(sunbatheAnims[5]))
                    }
                }
            }
        } else {
            if (onStomach) {
                // On the stomach, rotation2 plays before the end animation, the same animation the
                // normal loop uses to leave the stomach.
                addCommand(PlaySpineAction(sunbatheAnims[6]))
            }
            addCommand(PlaySpineAction(sunbatheAnims[1]))
            addCommand(TurnAction(2))
            addCommand(StopAction())
            // GrandpaBaseScene.doTick skips this command at once if track 0 is empty. Otherwise it
            // waits, and hides the prop once the track completes.
            addCommand(BaseScene.ExitCommand())
            addCommand(ResetAction())
        }
    }

    override fun onEvent(e: Any?) {
        // Any event that is not a DogEvent throws ClassCastException here.
        onRainEvent(e as EventSource.DogEvent)
    }

    companion object {
    }

}
