package chance

import kotlin.random.Random

/** Picks one of the values with a chance in proportion to its weight. */
class WeightedPicker<T>(private val entries: Array<out Pair<Float, T>>) {
    fun pick(): T {
        val total = entries.sumOf { it.first.toDouble() }.toFloat()
        var r = Random.nextFloat() * total
        for ((w, v) in entries) {
            if (w <= 0f) continue
            if (r < w) return v
            r -= w
        }
        return entries.last { it.first > 0f }.second
    }

    fun next(): T = pick()

    fun choose(): T = pick()

    companion object {
        /** Picks one of the actions and runs it. */
        fun pick(entries: Array<Pair<Float, () -> Unit>>) {
            WeightedPicker(entries).pick()()
        }
    }
}
