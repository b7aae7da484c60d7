package village.grandpa

import animal.move.JumpMoveAction
import animal.move.PlaySpineAction
import ixritix.IxriTix
import xh.BaseScene

/**
 * A short scene: grandpa comes out of the house (or is already in the yard, start mode 1), plays
 * its animations one after the other and goes back in.
 */
abstract class OneShotScene(id: String, actor: IxriTix) : GrandpaBaseScene(id, actor) {
    /** The animations the scene plays, in order. */
    abstract fun animations(): List<String>

    override fun onEnter() {
        if (hasStartMode(1)) snapToStart() else exitHouse()
        for (name in animations()) addCommand(PlaySpineAction(name))
        addCommand(BaseScene.ExitCommand())
    }
}

/**
 * Grandpa goes for a swim in the pond, in the second variant with his rubber duck: into the
 * water at the bank, a few strokes, out of the water and home again.
 */
class SmileScene(actor: IxriTix, private val duck: Boolean) : GrandpaBaseScene("grandpa_swim", actor) {
    override fun onEnter() {
        if (hasStartMode(1)) snapToStart() else exitHouse()
        addCommand(JumpMoveAction(POND_BANK, JumpMoveAction.Mode.MOVE))
        addCommand(PlaySpineAction("swimming/get_into_water"))
        repeat(3) { addCommand(PlaySpineAction(if (duck) "swimming/duck" else "swimming/swim")) }
        addCommand(PlaySpineAction("swimming/get_out_of_water"))
        addCommand(JumpMoveAction(BaseScene.YARD_SPOT, JumpMoveAction.Mode.MOVE))
        addCommand(BaseScene.ExitCommand())
    }

    companion object {
        /** The spot on the pond bank (a water spot of the scene map). */
        private const val POND_BANK = 13
    }
}

/** Grandpa bows in front of the house. */
class BowScene(actor: IxriTix) : OneShotScene("grandpa_bow", actor) {
    override fun animations() = listOf("bow")
}

/** Grandpa dozes off standing in the yard for a while and wakes up. */
class SleepScene(actor: IxriTix) : OneShotScene("grandpa_sleep", actor) {
    override fun animations() = listOf("sleep/start", "sleep/idle", "sleep/idle", "sleep/idle", "sleep/end")
}

/** Grandpa raises his arms in front of the house. */
class RaiseScene(actor: IxriTix) : OneShotScene("grandpa_raise", actor) {
    override fun animations() = listOf("raise")
}

/** One of grandpa's two little actions in front of the house (slot 0 or 1). */
class ActionScene(actor: IxriTix, private val slot: Int) : OneShotScene("grandpa_action", actor) {
    override fun animations() = listOf("action/$slot")
}

/** Grandpa comes out, stretches and goes back in. */
class StretchScene(actor: IxriTix) : GrandpaBaseScene("grandpa_stretch", actor) {
    override fun onEnter() {
        if (hasStartMode(1)) snapToStart() else exitHouse()
        addCommand(StretchState())
        addCommand(BaseScene.ExitCommand())
    }
}

/** The digging scene under the name the actor picks it by. */
typealias DigScene = GrandpaDigging
