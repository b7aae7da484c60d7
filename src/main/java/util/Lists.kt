/*
 * Picks a random list element; an empty list throws NoSuchElementException.
 */
package util

object Lists {
    fun <T> pick(items: List<T>): T = items.random()
}
