/*
 * Builds a WeightedPicker from (Float, value) pairs passed as varargs.
 */
package u5

import chance.WeightedPicker

fun <T> RandomChooser(vararg entries: Pair<Float, T>): WeightedPicker<T> = WeightedPicker(entries)
