package village.life

import actor.ActorGate
import animal.behavior.AnimalScript
import animal.move.DelayAction
import animal.move.GoWalkAction
import geom.Vector2
import script.Script
import village.location.Location

/** The cat scripts' name for a script-owned gate. */
typealias VillageGate = ActorGate

/** The walk scripts' name for an activity verdict. */
typealias CheckResult = actor.Verdict

/**
 * The backyard stay: the animal walks [distance] on along the backyard level and stays there for
 * [duration] seconds.
 */
class BackyardGate(script: AnimalScript) : ActorGate(script) {
    var distance: Float = 0f

    init {
        location = Location.Kind.BACKYARD
    }

    override fun createScript(): Script {
        val gate = this
        return object : AnimalScript("backyard", script.ixriTix) {
            override fun onStart() {
                addCommand(GoWalkAction(Vector2(body.worldX + gate.distance, body.worldZ)).apply { setStop(true) })
                addCommand(DelayAction(gate.duration * 1000))
                finish()
            }
        }
    }
}
