package m5

import util.Angles

object p_2 {
    /** The sign of a direction: -1 left, +1 right. */
    fun d(direction: Int): Int = Angles.sign(direction)
}
