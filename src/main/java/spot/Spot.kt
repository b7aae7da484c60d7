package spot

import geom.Vector2

/**
 * A numbered place of the village scene map: its world position (x, z) and what stands there.
 */
class Spot(val index: Int, val x: Float, val z: Float, val type: Type) {
    enum class Type { GROUND, ROAD, TREE, BENCH, HOUSE, WELL, PASTURE, WATER }

    val location: Vector2 = Vector2(x, z)

    /** A copy of the position, so callers may offset it freely. */
    fun getPosition(): Vector2 = Vector2(x, z)

    fun position(): Vector2 = Vector2(x, z)

    @get:JvmName("positionValue")
    val position: Vector2
        get() = Vector2(x, z)

    val data: Vector2
        get() = Vector2(x, z)
}
