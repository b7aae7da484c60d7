package m4

object q_2 {
    /** Whether s starts with prefix. */
    fun I(s: String, prefix: String, ignoreCase: Boolean): Boolean = s.startsWith(prefix, ignoreCase)
}
