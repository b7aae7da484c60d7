package village.grandpa

import animal.move.PlaySpineAction
import ixritix.IxriTix
import xh.BaseScene

/**
 * A season shot: grandpa comes out into the yard, plays the season's animation of the given
 * variant ("autumn/1") and goes home.
 */
class AutumnTask(actor: IxriTix, private val variant: Int) : GrandpaBaseScene("grandpa_autumn", actor) {
    private var season = "autumn"

    fun setSeason(name: String) {
        season = name
    }

    override fun onEnter() {
        if (hasStartMode(1)) snapToStart() else exitHouse()
        addCommand(PlaySpineAction("$season/$variant"))
        addCommand(BaseScene.ExitCommand())
    }
}
