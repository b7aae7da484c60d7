/*
 * Holds a 2D vector in one two-element float array that every accessor reads and writes. The x and
 * y properties, the indexers and each array getter all reach that same array. The arithmetic
 * operators and their named aliases build new vectors, while set, the indexed set and the property
 * setters change this one in place.
 */
package geom

import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A 2D vector (x, y; on the ground x and z). Arithmetic returns new vectors; the coordinates are
 * the live array values (also toArray(), array(), getCoords()).
 */
class Vector2(x: Float, y: Float) {
    constructor() : this(0f, 0f)
    constructor(v: Float) : this(v, v)
    constructor(x: Number, y: Number) : this(x.toFloat(), y.toFloat())
    /**
     * Copies the two components into a new array, so the copy and the source change independently.
     */
    constructor(v: Vector2) : this(v.values[0], v.values[1])

    /** The components (x, y), writable. */
    val data: FloatArray
        get() = values

    val values = floatArrayOf(x, y)

    var x: Float
        get() = values[0]
        set(v) {
            values[0] = v
        }
    var y: Float
        get() = values[1]
        set(v) {
            values[1] = v
        }

    fun x(): Float = values[0]
    fun y(): Float = values[1]
    fun values(): FloatArray = values
    fun toArray(): FloatArray = values
    fun array(): FloatArray = values
    fun getCoords(): FloatArray = values
    fun toFloats(): FloatArray = values
    fun toFloatArray(): FloatArray = values
    fun coords(): FloatArray = values

    operator fun get(i: Int): Float = values[i]
    operator fun set(i: Int, v: Float) {
        values[i] = v
    }

    /**
     * Writes both components in place and returns this, so calls can be chained.
     */
    fun set(x: Float, y: Float): Vector2 {
        values[0] = x
        values[1] = y
        return this
    }

    fun copy(): Vector2 = Vector2(values[0], values[1])

    operator fun plus(v: Vector2) = Vector2(values[0] + v.values[0], values[1] + v.values[1])
    operator fun minus(v: Vector2) = Vector2(values[0] - v.values[0], values[1] - v.values[1])
    operator fun times(k: Float) = Vector2(values[0] * k, values[1] * k)
    /**
     * Dividing by 0f gives infinite or NaN components instead of throwing.
     */
    operator fun div(k: Float) = Vector2(values[0] / k, values[1] / k)
    operator fun unaryMinus() = Vector2(-values[0], -values[1])

    fun add(v: Vector2) = plus(v)
    fun sub(v: Vector2) = minus(v)
    fun subtract(v: Vector2) = minus(v)
    fun mul(k: Float) = times(k)
    fun multiply(k: Float) = times(k)

    /** The point at offset from this one. */
    fun relativeTo(offset: Vector2) = plus(offset)

    /**
     * For example, (3, 4) gives 5.
     */
    fun length(): Float = sqrt(values[0] * values[0] + values[1] * values[1])

    fun distance(v: Vector2): Float = minus(v).length()

    /** Turned by rad radians. */
    fun rotate(rad: Float): Vector2 = rotated(Math.toDegrees(rad.toDouble()).toFloat())

    /** Turned by deg degrees. */
    fun rotated(deg: Float): Vector2 {
        val r = Math.toRadians(deg.toDouble())
        val c = cos(r).toFloat()
        val s = sin(r).toFloat()
        // Turns counterclockwise for positive angles: (1, 0) by 90 degrees gives about (0, 1).
        return Vector2(values[0] * c - values[1] * s, values[0] * s + values[1] * c)
    }

    override fun equals(other: Any?) = other is Vector2 && other.values[0] == values[0] && other.values[1] == values[1]

    /**
     * Hashes the current array content, so the hash changes whenever a component is written.
     */
    override fun hashCode() = values.contentHashCode()

    override fun toString() = "(${values[0]}, ${values[1]})"
}
