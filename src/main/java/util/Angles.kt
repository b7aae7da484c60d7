package util

import kotlin.math.cos

/** Directions: 1 is left (sign -1), 2 is right (sign +1); link ids 3 and 4 go in and out of depth. */
object Angles {
    const val LEFT = 1
    const val RIGHT = 2

    /** -1 for left, +1 for right, 0 for anything else. */
    fun sign(direction: Int): Int = when (direction) {
        LEFT -> -1
        RIGHT -> 1
        else -> 0
    }

    fun sign(value: Float): Float = kotlin.math.sign(value)

    fun dirOffset(direction: Int): Int = sign(direction)

    fun opposite(direction: Int): Int = when (direction) {
        LEFT -> RIGHT
        RIGHT -> LEFT
        else -> direction
    }

    fun isValid(direction: Int): Boolean = direction == LEFT || direction == RIGHT

    fun nameOf(direction: Int): String = when (direction) {
        LEFT -> "left"
        RIGHT -> "right"
        else -> direction.toString()
    }

    /** Link ids that lead into or out of the depth of the scene. */
    fun needsTransition(linkId: Int): Boolean = linkId == 3 || linkId == 4

    /** The direction of a move along x by dx. */
    fun directionOf(dx: Float): Int = if (dx < 0f) LEFT else RIGHT

    /** The direction of a sign (-1 or +1). */
    fun sideDirection(sign: Int): Int = if (sign < 0) LEFT else RIGHT

    /** Any direction that is not left counts as right. */
    fun normalize(direction: Int): Int = if (direction == LEFT) LEFT else RIGHT

    /** The horizontal sign of a look angle in degrees: +1 toward the right, -1 toward the left. */
    fun directionSign(angle: Float): Int = if (cos(Math.toRadians(angle.toDouble())) < 0.0) -1 else 1
}
