package app

/** Direction helpers: direction 1 faces left, any other direction faces right. */
object DirectionUtil {
    fun sign(direction: Int): Float = if (direction == 1) -1f else 1f
}
