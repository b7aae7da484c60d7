package village

/**
 * The geographic setting of the village landscape. The side of the world decides regional skins
 * (grandma's "american" outfit on the west side).
 */
class Location(private val side: Side) {
    enum class Side { EAST, WEST }

    fun getSide(): Side = side
}
