package village.grandpa

import animal.move.JumpMoveAction
import ixritix.IxriTix
import xh.BaseScene

/**
 * Grandpa takes a stroll along one of three routes of the yard (variant 0 to the left, 1 to the
 * right, 2 round the back) and goes home again.
 */
class DapperCurlTrack(actor: IxriTix, private val variant: Int) : GrandpaBaseScene("grandpa_dapper_curl", actor) {

    override fun onEnter() {
        if (hasStartMode(1)) snapToStart() else exitHouse()
        for (spot in routes[variant]) addCommand(JumpMoveAction(spot, JumpMoveAction.Mode.MOVE))
        addCommand(JumpMoveAction(YARD_SPOT, JumpMoveAction.Mode.MOVE))
        addCommand(BaseScene.ExitCommand())
    }

    companion object {
        private val routes = listOf(listOf(23, 24, 23), listOf(21, 22, 21), listOf(1, 15, 11, 1))
    }
}
