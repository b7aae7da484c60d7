package geom

/** Line geometry on the ground plane (x, z). */
object Geometry {
    /**
     * The crossing of two lines that both run from depth z1 to z2: one from x a1 to a2, the other
     * from x b1 to b2. Null when they are parallel.
     */
    fun intersect(z1: Float, a1: Float, a2: Float, z2: Float, b1: Float, b2: Float): Pair<Float, Float>? {
        val d = (a2 - a1) - (b2 - b1)
        if (d == 0f) return null
        val s = (b1 - a1) / d
        return Pair(a1 + (a2 - a1) * s, z1 + (z2 - z1) * s)
    }
}
