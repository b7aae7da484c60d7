/*
 * Keeps x, y and z in one float array; the properties, getters, setters, indexer and set all read
 * or write it, and getValues hands out that same array, so writes through it show everywhere.
 */
package math

/** Three components (x, y, z): a position, a velocity or an RGB colour. */
class Transform(x: Float, y: Float, z: Float) {
    /**
     * Same value in every component; with no arguments it gives (0, 0, 0).
     */
    constructor(v: Float) : this(v, v, v)
    constructor() : this(0f)

    /**
     * Renamed JVM accessors keep these properties from clashing with the explicit getValues, getX,
     * getY and setX.
     */
    @get:JvmName("valuesArray")
    val values = floatArrayOf(x, y, z)

    @get:JvmName("xValue") @set:JvmName("assignX")
    var x: Float
        get() = values[0]
        set(v) {
            values[0] = v
        }
    @get:JvmName("yValue") @set:JvmName("assignY")
    var y: Float
        get() = values[1]
        set(v) {
            values[1] = v
        }
    @get:JvmName("zValue") @set:JvmName("assignZ")
    var z: Float
        get() = values[2]
        set(v) {
            values[2] = v
        }

    fun getValues(): FloatArray = values
    fun getComponents(): FloatArray = values
    fun getX(): Float = values[0]
    fun getY(): Float = values[1]
    fun setX(v: Float) {
        values[0] = v
    }

    operator fun get(i: Int): Float = values[i]

    /** The length of (x, y, z). */
    val magnitude: Float
        get() = kotlin.math.sqrt(values[0] * values[0] + values[1] * values[1] + values[2] * values[2])

    fun set(x: Float, y: Float, z: Float) {
        values[0] = x
        values[1] = y
        values[2] = z
    }

    override fun toString() = "(${values[0]}, ${values[1]}, ${values[2]})"
}
