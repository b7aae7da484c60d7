/*
 * Draws a whole number from a Range, or a random element.
 */
package util

import range.Range
import kotlin.random.Random

object RandomUtil {
    /**
     * Adds 1 to max because nextInt excludes its upper bound, so Range(2, 4) gives 2, 3 or 4.
     */
    fun nextInRange(random: Random, range: Range): Int = random.nextInt(range.min, range.max + 1)

    fun <T> pick(items: List<T>): T = items.random()

    fun <T> pick(items: Array<T>): T = items.random()

    fun pick(items: IntArray): Int = items.random()
}
