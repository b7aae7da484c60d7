package landmark

/**
 * The village's landmarks, looked up by type.
 */
class Landmarks(private val items: List<Landmark>) {
    fun find(type: Landmark.Type): Landmark = items.first { it.type == type }
}
