package actor

import animal.behavior.AnimalScript
import ixritix.IxriTix
import scene.Level
import script.ActionEvent
import script.Script
import village.life.ScriptStep
import village.location.Location

/**
 * A gate that belongs to a script: where the animal stands and for how long, on which level, and
 * the script it starts there.
 */
abstract class ActorGate(val script: AnimalScript) : Gate(0f, 0f) {
    val actor: IxriTix
        get() = script.ixriTix

    /** The level the gate stands on. */
    var location: Location.Kind = Location.Kind.UNDEF
    /** How long the animal stays at the gate (s); 0: as long as the gate's script runs. */
    var duration: Int = 0
    var standOffset: Float = 0f
    var range: Array<Float> = arrayOf(0f, 0f)
    var priority: Int = 0
    var steps: Array<ScriptStep.Entry> = arrayOf()
    var gracefulEntry = false
    var repeatable = false
    var looping = false
    var spawnX: Float = 0f
    var spawnDistance: Float = 0f

    val locationId: Int
        get() = location.ordinal

    fun setLevel(level: Location.Kind) {
        location = level
    }

    /** Puts the gate on its level's line, in the middle of its range from the place's x. */
    fun standBy(placeX: Float) {
        x = placeX + (range[0] + range[1]) / 2f
        z = Level.of(location).centerZ()
    }

    /** The gate's own condition. */
    open fun canStart(): Boolean = true

    /** The script may use the gate: on the gate's level and the gate's condition holds. */
    open fun canEnter(script: AnimalScript): Boolean =
        (location == Location.Kind.UNDEF || script.level == location) && canStart()

    val isAvailable: Boolean
        get() = canEnter(script)

    /** The script the animal runs once it is at the gate. */
    abstract fun createScript(): Script

    open fun createBehavior(): ActionEvent = createScript()
}
