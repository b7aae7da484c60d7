/*
 * Exposes mathutil.Tint under two more names in package math.
 */
package math

typealias ColorVector = mathutil.Tint

typealias TransformColor = mathutil.Tint
