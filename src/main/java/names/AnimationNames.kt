package names

/** Numbered animation names. */
object AnimationNames {
    /** count names prefix + n, n from start: range("sit/idle_", 3, 1) gives sit/idle_1..3. */
    fun range(prefix: String, count: Int, start: Int): List<String> = List(count) { prefix + (start + it) }
}
