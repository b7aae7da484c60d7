package animal.move

import geom.Vector2
import util.Angles

/**
 * Walks to route node [index] plus [offset] (exactly onto it when [exact]): queues, in front of
 * the rest, the gait, the move leg from [createMove] and, when asked, a stop and a final facing,
 * then completes within start(). With [isLoop] the walk repeats for ever (back and forth with
 * [isReverse]), each pass queued behind the last.
 */
open class GoToAction(
    private val index: Int,
    private val offset: Vector2 = Vector2(0f, 0f),
    private var exact: Boolean = false
) : BaseCommand() {
    /** Direction to face on arrival, 0 to keep the walking direction. */
    private var arrivalDirection = 0
    private var faceTarget = false
    var stopOnArrival = false
    /** 1 walks, 2 runs, 0 keeps the current gait. */
    var speedLevel = 0
    /** Turns the actor around on arrival. */
    var mirrored = false
    /** Keeps the actor at the destination: motion stops on arrival. */
    var locked = false
    @set:JvmName("assignLoop")
    var isLoop = false
    var isReverse = false

    fun setArrivalDirection(direction: Int) {
        arrivalDirection = direction
    }

    fun setLoop(value: Boolean) {
        isLoop = value
    }

    fun setFlip(value: Boolean) {
        mirrored = value
    }

    fun setFaceTarget(value: Boolean) {
        faceTarget = value
    }

    fun setPrecise(value: Boolean) {
        exact = value
    }

    fun setExactPosition(value: Boolean) {
        exact = value
    }

    fun setStopAtEnd(value: Boolean) {
        stopOnArrival = value
    }

    /** The move leg towards node [i]. */
    open fun createMove(i: Int, t: JumpMoveAction.Mode): JumpMoveAction = JumpMoveAction(i, t)

    override fun getStateName(): String = "goTo($index, offset=$offset, exact=$exact)"

    override fun start() {
        val list = legs()
        if (isLoop) {
            // The next pass is queued behind this one, so the walk never drains the queue.
            val node = actor.route.getNode(index).position
            val start = Vector2(actor.screenActor.worldX - node[0], actor.screenActor.worldZ - node[1])
            if (!isReverse) {
                list.add(CallbackCommand { a ->
                    a.screenActor.worldX = node[0] + start[0]
                    a.screenActor.worldZ = node[1] + start[1]
                })
            }
            list.add(GoToAction(index, if (isReverse) start else offset, exact).also { next ->
                next.speedLevel = speedLevel
                next.isLoop = true
                next.isReverse = isReverse
            })
        }
        actor.commandQueue.insertAll(0, list)
        complete()
    }

    private fun legs(): MutableList<BaseCommand> {
        val list = mutableListOf<BaseCommand>()
        if (speedLevel > 0) list.add(AnimationAction(if (speedLevel >= 2) "run" else "walk"))
        val mode = if (exact) JumpMoveAction.Mode.MOVE_OFFSET_EXACT else JumpMoveAction.Mode.MOVE_OFFSET
        val node = actor.route.getNode(index).position
        if (faceTarget) {
            list.add(TurnAction(if (node[0] + offset[0] < actor.screenActor.worldX) Angles.LEFT else Angles.RIGHT))
        }
        list.add(createMove(index, mode).apply { setOffset(this@GoToAction.offset) })
        if (stopOnArrival) list.add(StopMoveCommand(exact, node[0] + offset[0]))
        if (locked) list.add(StopAction())
        if (arrivalDirection != 0) list.add(TurnAction(arrivalDirection))
        if (mirrored) list.add(TurnAction())
        return list
    }
}

typealias GoToPointCommand = GoToAction
typealias RouteToNodeAction = GoToAction
typealias MoveAction = GoToAction
typealias MoveCommand = GoToAction
typealias WalkToSpotAction = GoToAction
