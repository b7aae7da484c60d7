package animal.move

import geom.Vector2
import ixritix.AnimationEvent
import kotlin.math.abs
import util.Angles

/**
 * Moves the actor to route node [index] (MOVE), or to the node plus an offset (MOVE_OFFSET), or
 * exactly onto that point (MOVE_OFFSET_EXACT): faces the destination, plays the base locomotion
 * clip on track 0 and walks until its x is reached, carrying z along in step with x.
 */
open class JumpMoveAction(protected val index: Int, private val mode: Mode) : BaseCommand() {
    enum class Mode { MOVE, MOVE_OFFSET, MOVE_OFFSET_EXACT }

    @set:JvmName("assignOffset")
    var offset = Vector2(0f, 0f)
    private var exact = mode == Mode.MOVE_OFFSET_EXACT
    private var waitCycle = false
    private var origin: Vector2? = null
    var destX = 0f
        protected set
    var destZ = 0f
        protected set
    private var startX = 0f
    private var startZ = 0f
    private var moveSign = 1f

    /** Moves to the node plus the given offset, exactly. */
    constructor(index: Int, destination: Vector2) : this(index, Mode.MOVE_OFFSET_EXACT) {
        offset = destination
    }

    fun setWaitCycle(value: Boolean) {
        waitCycle = value
    }

    fun setExact(value: Boolean) {
        exact = value
    }

    fun setDestination(value: Vector2) {
        offset = value
    }

    fun setOffset(value: Vector2) {
        offset = value
    }

    fun setOffset(x: Float) {
        offset = Vector2(x, 0f)
    }

    fun setOffsetX(x: Float) {
        offset = Vector2(x, offset[1])
    }

    fun setTarget(value: Vector2) {
        offset = value
    }

    /** The point the move starts from; the actor is placed there when the move starts. */
    fun setOrigin(value: Vector2) {
        origin = value
    }

    /** Called as the move starts, with the node it heads for; false skips the move. */
    open fun startMove(i: Int): Boolean = true

    override fun getStateName(): String = "jumpMove($index, $mode, offset=$offset)"

    override fun start() {
        if (!startMove(index)) {
            complete()
            return
        }
        val node = actor.route.getNode(index).position
        val dx0 = if (mode == Mode.MOVE) 0f else offset[0]
        val dz0 = if (mode == Mode.MOVE) 0f else offset[1]
        destX = node[0] + dx0
        destZ = node[1] + dz0
        origin?.let {
            actor.screenActor.worldX = it[0]
            actor.screenActor.worldZ = it[1]
        }
        startX = actor.screenActor.worldX
        startZ = actor.screenActor.worldZ
        val dx = destX - startX
        if (abs(dx) < tolerance()) {
            arrive()
            complete()
            return
        }
        moveSign = if (dx < 0f) -1f else 1f
        // A move needs the body's motion, whatever an earlier SetEnabledAction left.
        actor.motion.enabled = true
        if (NO_AUTO_TURN_FLAG !in actor.flags) face(if (dx < 0f) Angles.LEFT else Angles.RIGHT)
        val clip = actor.getWalkAnimation(actor.spine.speed, actor.spine.baseName == "walk")
        if (actor.spine.trackNames[0] != clip) {
            actor.trackControl.setAnimation(0, AnimationEvent(clip, false, true))
        }
    }

    override fun update(dt: Float) {
        // Heads for the destination whichever way the actor faces, at its locomotion clip's speed
        // (the body's walk step when the clip itself does not move).
        val speed = actor.spine.speed.takeIf { it > 1e-3f } ?: actor.actor.walkStep
        actor.motion.moveTo(Vector2(speed * moveSign, 0f), actor.motion.maxSpeed, dt)
        val x = actor.screenActor.worldX
        // z follows x in proportion, e.g. halfway in x is halfway in z.
        val span = destX - startX
        if (span != 0f) {
            val t = ((x - startX) / span).coerceIn(0f, 1f)
            actor.screenActor.worldZ = startZ + (destZ - startZ) * t
        }
        if ((destX - x) * moveSign <= tolerance()) {
            arrive()
            complete()
        }
    }

    private fun tolerance(): Float = if (exact) 1e-3f else 5f

    private fun arrive() {
        if (exact) {
            actor.screenActor.worldX = destX
            actor.motion.transform.set(0f, 0f, 0f)
        }
        actor.screenActor.worldZ = destZ
        if (waitCycle) {
            actor.commandQueue.insertAll(0, listOf(WaitTracksCommand().apply { setWaitCycle(true) }))
        }
    }
}
