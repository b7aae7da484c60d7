/*
 * Returns a uniformly random element; an empty array throws.
 */
package picker

object ArrayPicker {
    fun <T> pick(items: Array<T>): T = items.random()
}
