package animal.behavior

import actor.ActorGate
import scene.Level

abstract class AnimalGate(script: AnimalScript, level: Level.Place) :
    ActorGate(script) {
    init {
        setLevel(level)
    }

    private fun animalScript(): AnimalScript {
        // The gate's script must be an AnimalScript.
        return script as AnimalScript
    }

    fun createTurnAction(i: Int): AnimalScript.TurnAction {
        return animalScript().TurnAction(i).also { action ->
            action.setInPlace(isInPlace)
        }
    }
}
