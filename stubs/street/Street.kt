// Stands in for the host street module's street description (street.Street): its lanes and the world depth (z) of its road.
package street

class Street(private val roadZ: Float) {
    enum class Lane { SIDEWALK, ROAD }

    fun getRoadZ(): Float = roadZ
}
