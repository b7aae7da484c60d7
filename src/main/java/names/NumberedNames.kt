/*
 * Same numbered names as AnimationNames.range, returned as an array.
 */
package names

object NumberedNames {
    fun build(prefix: String, count: Int, start: Int): Array<String> = AnimationNames.range(prefix, count, start).toTypedArray()
}
