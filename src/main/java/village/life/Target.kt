package village.life

import geom.Vector2
import scene.SceneMap

/** A place a script walks its body to. */
interface Target {
    /** One of the target's points, usable from the given direction (0: either). */
    class Point(val index: Int, private val direction: Int = 0) {
        fun matches(direction: Int): Boolean = this.direction == 0 || this.direction == direction
    }

    /** Where the body is put at once, and the direction it faces there. */
    fun placeFor(script: Actor): Pair<Vector2, Int>

    /** The x to walk to and the direction to face there (0: the walking direction). */
    fun placeAt(script: Actor): Pair<Float, Int>

    /** The depth to walk at. */
    fun zAt(route: SceneMap): Float

    fun isStop(): Boolean

    fun isWaitCycle(): Boolean

    fun isExact(): Boolean
}
