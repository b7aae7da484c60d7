package r3

object y_2 {
    /** The sign of n: 1, 0 or -1. */
    fun d(n: Int): Int = Integer.signum(n)
}
