/*
 * Drives grandpa's mowing scene: after he walks in with the mower shown, he moves back and forth
 * in lines until rain starts or more than 180 of elapsed scene time pass, then he finishes and
 * leaves. updateState queues the commands for each step. MowAction moves him by hand and plays the
 * mow loop. BeginLineAction and MowAction share the state between them through mowStartPosition
 * and mowPosition. getMowSpeed is set as the speed function in init. It makes the forward motion
 * follow the mow cycle. onRainEvent sets rainStarted, which both updateState and MowAction check
 * to stop.
 */
package village.grandpa

import ixritix.IxriTix
import animal.move.BaseCommand
import animal.move.ClearAction
import animal.move.EndAction
import animal.move.JumpMoveAction
import animal.move.PlaySpineAction
import animal.move.StopAction
import animal.move.GoToAction
import animal.move.WaitAction
import events.EventSource
import util.Angles
import geom.Vector2
import kotlin.math.abs
import kotlin.math.sqrt

class MowingScene(actor: IxriTix) : GrandpaBaseScene("grandpa_mow", actor), EventSource.EventListener {
    private var rainStarted = false
    private var mowerVisible = false
    /**
     * Animation names are referred to by index throughout. Index 0 is the mow loop, 1 the start, 2
     * the finish, 3 the rotation, 4 the sweat break and 5 the forgot-something mini scene.
     */
    private val mowAnims = arrayOf(
        "mow/mow",
        "mow/mow_start2",
        "mow/mow_finish2",
        "mow/rotation",
        "mow/mow_sweat",
        "mini_scene/forgot_something"
    )
    private var mowPosition = Vector2(0f, 0f)
    private var mowStartPosition = Vector2(0f, 0f)

    private fun getMowSpeed(name: String, progress: Float): Float {
        val entry = checkNotNull(spineObject().state.getCurrent(0))
        // The track time wraps into one cycle. For example, trackTime 3.3 with trackDuration 2
        // gives 1.65 % 1 = 0.65, which falls inside the moving window.
        val p = (entry.trackTime / entry.trackDuration) % 1f

        return when (name) {
            mowAnims[0] -> {
                val start = (28f / 47f)
                val end = (40 / 47f)

                // The mower advances only in this window, about 0.596 to 0.851 of the cycle, at
                // 0.4 × the walk step, and stands still for the rest.
                if (start <= p && p <= end) {
                    val f = 0.4f
                    ixriTix().walkStep * f
                } else {
                    0f
                }
            }
            else -> Float.NaN
        }
    }

    /**
     * A short detour: he walks in, stretches if stiff, plays the forgot-something scene, turns,
     * walks out and waits 1000 before the mowing commands queued after it.
     */
    private fun addMowSequence() {
        addCommand(EnterAction())
        if (grandpaData.isStiff() && !spine().isFlipRequested) {
            addCommand(StretchState())
        }
        addCommand(StopAction())
        addCommand(PlaySpineAction(mowAnims[5]))
        addCommand(FaceAction(1))
        addCommand(ClearAction())
        addCommand(ExitAction())
        addCommand(WaitAction(1000))
    }

    /**
     * The mower prop is attached rotated by -162 degrees, and its offset (-7, 90) is rotated by
     * the same angle. Detaching it by name is how it gets hidden.
     */
    private fun applyMowerVisible(v: Boolean) {
        mowerVisible = v
        if (v) {
            val deg = -162f
            val offset = Vector2(-7f, 90f).rotated(deg)
            props().attachAt(0, 0, "mower", null, 0f, -1f, offset, Vector2(0f), 0f, deg)
        } else {
            props().detach("mower")
        }
    }

    init {
        motion().enabled = true
        // This must be set before any walking, so that the walker uses getMowSpeed for the mow
        // loop.
        ixriTix().setSpeedFunction { name, progress -> getMowSpeed(name, progress) }
    }

    override fun getWalkAnimation(walkAnim: String, flipped: Boolean): String? {
        val anim: String?

        if (walkAnim == mowAnims[0] || walkAnim == mowAnims[4]) {
            if (flipped) {
                anim = mowAnims[3]
            } else {
                anim = null
            }
        } else {
            if (walkAnim == mowAnims[2] || walkAnim == mowAnims[5]) {
                if (flipped) {
                    anim = "rotation/0"
                } else {
                    anim = null
                }
            } else {
                anim = super.getWalkAnimation(walkAnim, flipped)
            }
        }
        return anim
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // The cur test is checked first, so leaving the finish gets 0.1 even when the next
        // animation is the start.
        when {
            listOf(
                mowAnims[2]
            ).contains(cur) -> return 0.1f
            listOf(
                mowAnims[1]
            ).contains(next) -> return 0.0f
        }

        return super.getTransitionTime(cur, next)
    }

    override fun onDeactivate() {
        super.onDeactivate()
        eventSource().removeListener(this)
        applyMowerVisible(false)
    }

    override fun getRotationAnims(cur: String, next: String): Array<String>? {
        return when {
            cur == mowAnims[2] -> when (next) {
                "walk/diagonal_walk_45" -> arrayOf("rotation_walk/0_to_45")
                "walk/diagonal_walk_from_45" -> arrayOf("rotation_walk/0_to_back45")
                else -> null
            }
            else -> super.getRotationAnims(cur, next)
        }
    }

    override fun onEnter() {
        val spread = random().nextFloat() * 0.2f + 0.4f
        // spread is picked in [0.4, 0.6). Bones 100 apart give an offset between 40 and 60 along
        // that line.
        val offset = spineObject().getBonePosition(0).minus(spineObject().getBonePosition(2)) * spread

        // When step 1 is already done, he is placed with the offset directly and step 2 is marked,
        // without the walk-in.
        if (isStepDone(1)) {
            placeWithOffset(0, offset.x)
            setStepDone(2)
        } else {
            // There is a 1 in 5 chance that the forgot-something detour plays before he walks in.
            if (random().nextInt(5) == 0) {
                addMowSequence()
            }

            addCommand(ShowMowerAction(true))
            walkIn()
            if (grandpaData.isStiff() && !spine().isFlipRequested) {
                addCommand(StretchState())
            }
            val jumpAction = JumpMoveAction(0, JumpMoveAction.Mode.MOVE_OFFSET)
            jumpAction.setOffset(Vector2(offset.x))
            addCommand(jumpAction)
            addCommand(FaceAction(2))
        }

        super.onEnter()
        // The scene listens for "rain" only after the entry commands are queued.
        eventSource().addListener("rain", this)
    }

    override fun onEvent(event: Any?) {
        onRainEvent(event as EventSource.DogEvent)
    }

    override fun onUpdate(dt: Long) {
        super.onUpdate(dt)
    }

    override fun updateState() {
        val mowing = listOf(
            mowAnims[0]
        ).contains(ixriTix().trackAnimationNames[0])

        // Mowing goes on only while rain has not started and elapsed time is at most 180.
        // Otherwise the finish sequence below is queued.
        if (!rainStarted && !(elapsed() > 180)) {
            val distance = 125f

            // A lower level makes sweat more likely. For example, level 0.75 gives sqrt(0.25) =
            // 0.5.
            val sweatChance = sqrt(1 - grandpaData.level())
            val sweat = if (random().nextFloat() < sweatChance) 1 else 0

            if (mowing) {
                val dx = actor.worldX - mowStartPosition.values()[0]
                // A line ends once he is more than 125 from where it began. For example, a start
                // at x 100 and a position at 240 give dx 140, so he faces 1 and a new line begins.
                if (dx > 0f && abs(dx) > distance) {
                    if (sweat != 0) {
                        addCommand(PlaySpineAction(mowAnims[4]))
                    }

                    addCommand(FaceAction(1))
                    addCommand(BeginLineAction())
                    addCommand(MowAction(150))
                } else if (dx < 0f && abs(dx) > distance) {
                    if (sweat != 0) {
                        addCommand(PlaySpineAction(mowAnims[4]))
                    }
                    addCommand(FaceAction(2))
                    addCommand(BeginLineAction())
                    addCommand(MowAction(150))
                } else {
                    // Still within the line, he mows 150, or two runs of 75 with a sweat break
                    // between them.
                    if (sweat != 0) {
                        addCommand(MowAction(75))
                        addCommand(PlaySpineAction(mowAnims[4]))
                        addCommand(MowAction(75))
                    } else {
                        addCommand(MowAction(150))
                    }
                }
            } else {
                addCommand(ShowMowerAction(false))
                addCommand(PlaySpineAction(mowAnims[1]))
                addCommand(BeginLineAction())
                if (sweat != 0) {
                    addCommand(MowAction(75))
                    addCommand(PlaySpineAction(mowAnims[4]))
                    addCommand(MowAction(75))
                } else {
                    addCommand(MowAction(150))
                }
            }

            return
        }

        addCommand(PlaySpineAction(mowAnims[2]))
        addCommand(ShowMowerAction(true))
        addCommand(GoToAction(2))
        addCommand(ClearAction())
        addCommand(ExitAction())
        addCommand(EndAction())
    }

    override fun createBucket() {
        super.createBucket()

        createChildActor("mower", "animation", 1f)
    }

    fun onRainEvent(event: EventSource.DogEvent) {
        if (event.name == "rain") {
            rainStarted = true
        }
    }

    inner class ShowMowerAction(private val visible: Boolean) : BaseCommand() {
        private val label = "showMower"

        override fun getName2(): String {
            return label
        }

        override fun start() {
            applyMowerVisible(visible)
            complete()
        }
    }

    inner class MowAction(private val distance: Int) : BaseCommand() {
        private val label = "mows($distance)"

        override fun getName2(): String {
            return label
        }

        /**
         * Each frame moves him along the sign of direction. The command ends once he is distance
         * away from where this action began, for example at x 375 or 225 for a distance of 75 from
         * 300, or on rain or timeout.
         */
        override fun update2(delta: Float) {
            // manually move
            val dir = Angles.sign(direction).toFloat()
            val baseSpeed = ixriTix().speed
            val speed = if (baseSpeed > 0f) movementController().getSpeed() else 6f
            movementController().moveBy(Vector2(baseSpeed * dir, 0f), speed, delta)

            val dx = abs(character.worldX - mowPosition.values()[0])
            if (rainStarted || elapsed() > 180 || dx >= distance) {
                complete()
            }
        }

        override fun start() {
            // This records the start point used by the distance check in update2.
            mowPosition = currentPosition()
            animationTrack().play(0, mowAnims[0], true)
        }
    }

    inner class BeginLineAction : BaseCommand() {
        private val label = "beginLine"

        override fun getName2(): String {
            return label
        }

        override fun start() {
            // This is the line origin that updateState measures dx from to decide when to turn.
            mowStartPosition = currentPosition()
            complete()
        }
    }

    companion object
}
