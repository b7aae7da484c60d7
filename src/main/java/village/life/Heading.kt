package village.life

/** The way the village faces. */
class Heading(val cardinal: Cardinal) {
    enum class Cardinal { NORTH, EAST, SOUTH, WEST }
}
