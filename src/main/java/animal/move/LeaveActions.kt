package animal.move

import geom.Vector2

/**
 * Leaves the scene for home: switches to [gait] when one is given and walks to route node 2, where
 * the scenes' home-going sequences end, stopping there.
 */
class ExitAction(private val gait: String? = null) : BaseCommand() {
    override fun getStateName(): String = "exit(${gait ?: ""})"

    override fun start() {
        gait?.let { actor.spine.baseName = it }
        actor.commandQueue.insertAll(0, listOf(GoToAction(2).apply { stopOnArrival = true }))
        complete()
    }
}

/** Hides the actor: it has gone out of view or into the house. */
class DisappearAction : BaseCommand() {
    override fun getStateName(): String = "disappear"

    override fun start() {
        actor.screenActor.isVisible = false
        actor.motion.transform.set(0f, 0f, 0f)
        complete()
    }
}

typealias LeaveAction = DisappearAction
typealias RemoveAction = DisappearAction
typealias EnterHouseCommand = xh.BaseScene.ExitCommand

/** Opens the house door: the actor's door clip, completing when it ends. */
class OpenDoorAction : PlaySpineAction("door/open")

/**
 * Walks [distance] units on in the facing direction; 0 completes within start().
 */
class ScreenMoveAction(private val distance: Int) : BaseCommand() {
    override fun getStateName(): String = "screenMove($distance)"

    override fun start() {
        if (distance != 0) {
            val x = actor.screenActor.worldX + util.Angles.sign(actor.facing) * distance
            actor.commandQueue.insertAll(0, listOf(GoWalkAction(Vector2(x, actor.screenActor.worldZ))))
        }
        complete()
    }
}
