package r3

object y_2 {
    /** The flag value of bit n. */
    fun d(n: Int): Int = 1 shl n
}
