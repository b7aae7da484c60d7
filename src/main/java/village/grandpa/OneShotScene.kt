package village.grandpa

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

/** Grandpa smiles in front of the house; the second variant with a wave. */
class SmileScene(actor: IxriTix, private val wave: Boolean) : OneShotScene("grandpa_smile", actor) {
    override fun animations() = if (wave) listOf("smile", "smile/wave") else listOf("smile")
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
