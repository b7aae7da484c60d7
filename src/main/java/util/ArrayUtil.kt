package util

object ArrayUtil {
    /** A random element, null for an empty array. */
    fun <T> pickOne(items: Array<T>): T? = if (items.isEmpty()) null else items.random()
}
