/*
 * Exposes chance.WeightedPicker under the name WeightedRandom in this package.
 */
package random

typealias WeightedRandom<T> = chance.WeightedPicker<T>
