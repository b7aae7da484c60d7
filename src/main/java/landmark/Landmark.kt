package landmark

/**
 * A fixed landmark of the village scene (the tree, the house, the well) with its world z.
 */
class Landmark(val type: Type, private val z: Float) {
    enum class Type { TREE, HOUSE, WELL }

    fun getZ(): Float = z
}
