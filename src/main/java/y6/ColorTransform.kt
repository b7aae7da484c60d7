package y6

import color.ColorMath

/** A transform that shows (1) or hides (0). */
fun colorTransform(alpha: Float): FloatArray = ColorMath.colorTransform(alpha)
