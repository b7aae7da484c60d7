package actor

import animal.behavior.AnimalScript
import geom.Vector2
import village.life.Actor
import village.life.Target

/**
 * A point on an animal's level to walk to (x, z); its links say where it leads: 3 to the next
 * level, 4 to the previous one, each usable in the given direction (0: either).
 */
open class Gate(var x: Float, var z: Float) : Target {
    class Link(val id: Int, private val direction: Int = 0) {
        fun matches(direction: Int): Boolean = this.direction == 0 || this.direction == direction
    }

    /** The animal stops at the gate facing the way it came (no turn on arrival). */
    var isInPlace = false
    /** A run towards the gate ends in a walk. */
    var isWalkAfterRun = false
    var links: List<Link> = emptyList()

    fun positionFor(script: AnimalScript): Vector2 = Vector2(worldX(script, this), z)

    override fun placeFor(script: Actor): Pair<Vector2, Int> = Pair(Vector2(x, z), script.facing)

    /** The x to walk to and the direction to face there (0: the walking direction). */
    override fun placeAt(script: Actor): Pair<Float, Int> = Pair(x, 0)

    override fun isStop(): Boolean = !isWalkAfterRun

    override fun isWaitCycle(): Boolean = isWalkAfterRun

    override fun isExact(): Boolean = false

    override fun zAt(route: scene.SceneMap): Float = z

    companion object {
        fun worldX(script: AnimalScript, gate: Gate): Float = gate.x
    }
}
