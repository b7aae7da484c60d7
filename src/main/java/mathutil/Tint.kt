package mathutil

import math.Transform

/** An RGBA colour (components 0..1) that colour transforms are multiplied by. */
class Tint(r: Float, g: Float, b: Float, a: Float) {
    constructor(rgb: Transform, a: Float) : this(rgb.values[0], rgb.values[1], rgb.values[2], a)

    @get:JvmName("valuesArray")
    val values = floatArrayOf(r, g, b, a)

    fun getValues(): FloatArray = values
    fun getComponents(): FloatArray = values
}
