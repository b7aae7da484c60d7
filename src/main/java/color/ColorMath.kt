package color

import mathutil.Tint

/**
 * Colour transforms: 8 floats, the RGBA multipliers then the RGBA offsets
 * (identity 1, 1, 1, 1, 0, 0, 0, 0).
 */
object ColorMath {
    fun identity(): FloatArray = floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f)

    fun copy(ct: FloatArray): FloatArray = ct.copyOf()

    /** Copies src into dst. */
    fun copy(src: FloatArray, dst: FloatArray) {
        src.copyInto(dst, 0, 0, minOf(src.size, dst.size))
    }

    /** The transform with its multipliers scaled by the colour and its alpha. */
    fun multiply(ct: FloatArray, c: Tint): FloatArray {
        val result = ct.copyOf()
        for (i in 0..3) result[i] = ct[i] * c.values[i]
        return result
    }

    /** From a to b by s (0 gives a, 1 gives b). */
    fun mix(a: FloatArray, b: FloatArray, s: Float): FloatArray =
        FloatArray(a.size) { a[it] + (b[it] - a[it]) * s }

    /** Only the alpha multiplier set. */
    fun alphaTransform(alpha: Float): FloatArray = identity().also { it[3] = alpha }

    /** 1 shows, 0 hides. */
    fun colorTransform(alpha: Float): FloatArray = alphaTransform(alpha)

    /** Tints ct in place by the colour rgb (0xRRGGBB) with the strength alpha. */
    fun tint(ct: FloatArray, rgb: Int, alpha: Float) {
        val c = floatArrayOf((rgb shr 16 and 0xff) / 255f, (rgb shr 8 and 0xff) / 255f, (rgb and 0xff) / 255f)
        for (i in 0..2) ct[i] = ct[i] * (1f + (c[i] - 1f) * alpha)
    }
}

/** A transform that shows (1) or hides (0). */
fun createColorTransform(alpha: Float): FloatArray = ColorMath.colorTransform(alpha)
