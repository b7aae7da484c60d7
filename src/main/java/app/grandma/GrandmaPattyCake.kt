/*
 * Brings grandma into the patty_cake activity. With flag 1 she is placed and the activity is set
 * at once; otherwise it is marked pending and applied when her walk there ends. doNext keeps her
 * idling while the partner's patty_cake is pending. Once the partner's activity is no longer
 * patty_cake, she may dance and then leaves. doFinish clears her activity.
 */
package app.grandma

import actors.WalkAway
import animal.move.EndCommand
import animal.move.JumpMoveAction
import animal.move.MoveCommand
import animal.move.StandCommand
import geom.Vector2
import ixritix.IxriTix
import village.life.Actor

/**
 * Walks grandma to cakePosition beside spot cakeSpot and joins the partner's patty_cake
 * activity.
 */
class GrandmaPattyCake(actor: IxriTix) : GrandmaScript("grandma_patty_cake", actor) {
    private var cakeSpot = 0
    private var danceHappy = false
    private val cakePosition = Vector2(83f, 50f)
    private val cakeDirection = 1

    override fun canInterrupt(baseAnim: String): Boolean {
        // Patty cake, dance and idle animations are never interruptible; all others follow the
        // parent's rule.
        if (!baseAnim.startsWith("patty_cake") && !baseAnim.startsWith(
                "dance"
            ) && !baseAnim.startsWith("idle")
        ) {
            return super.canInterrupt(baseAnim)
        }
        return false
    }

    /** The grandpa scene she plays the game with. */
    private var scene: Actor? = null

    fun setScene(scene: Actor) {
        this.scene = scene
    }

    fun setDanceHappy(happy: Boolean) {
        danceHappy = happy
    }

    override fun doFinish() {
        grandma.clearActivity()
    }

    override fun doStart() {
        if (hasFlag(1)) {
            resetPosition()
            // Uses the same position as the MoveCommand target: spot cakeSpot's position plus (83,
            // 50).
            character().setWorldPositionXZ(spots().spotAt(cakeSpot).position().plus(cakePosition))
            setDirection(cakeDirection)
            grandma.setActivity("patty_cake")
        } else {
            grandma.setPendingActivity("patty_cake")
            startPattyCake()
        }
    }

    private fun startPattyCake() {
        setApproachDirection(cakeDirection)
        val moveTo = MoveCommand(cakeSpot, cakePosition)
        moveTo.setFaceTarget(true)
        moveTo.setPrecise(true)
        enqueue(moveTo)
        addCallback { grandma.applyPendingActivity() }
    }

    override fun doNext() {
        val partner = village().partner()
        if (partner.isActivity("patty_cake")) {
            // When the partner's patty_cake is active but not pending, this call queues nothing.
            if (partner.pendingActivity == "patty_cake") {
                queueAnimation("idle/0")
            }
        } else {
            // The dance plays only after setDanceHappy(true). Either way she jumps to spot 2,
            // stands and walks away.
            if (danceHappy) {
                queueAnimation("dance/happy/start")
                queueAnimation("dance/happy/default")
                queueAnimation("dance/happy/end")
            }
            enqueue(JumpMoveAction(2, JumpMoveAction.Mode.MOVE))
            enqueue(StandCommand())
            enqueue(WalkAway.Command())
            enqueue(EndCommand())
        }
    }

    companion object
}
