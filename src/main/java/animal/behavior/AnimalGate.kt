/*
 * Binds an animal script to a gate at a level, runs the subclass's behaviour as the gate's script,
 * and builds turn actions for that script.
 */
package animal.behavior

import actor.ActorGate
import script.ActionEvent
import script.Script
import village.location.Location

abstract class AnimalGate(script: AnimalScript, level: Location.Kind) :
    ActorGate(script) {
    init {
        setLevel(level)
    }

    private fun animalScript(): AnimalScript {
        return script as AnimalScript
    }

    /** The script the animal runs at the gate is the gate's behaviour. */
    override fun createScript(): Script = createBehavior()

    abstract override fun createBehavior(): ActionEvent

    /**
     * The turn must be 1 or 2, and the action turns in place when this gate does.
     */
    fun createTurnAction(i: Int): AnimalScript.TurnAction {
        return animalScript().TurnAction(i).also { action ->
            action.setInPlace(isInPlace)
        }
    }
}
