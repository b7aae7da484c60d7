package geom

import kotlin.math.PI
import kotlin.math.sin

/** Curves and interpolation on plain numbers. */
object Constants {
    /** Where v lies between a and b, clamped to 0..1 (a may be above b). */
    fun normalize(v: Float, a: Float, b: Float): Float = if (a == b) 0f else ((v - a) / (b - a)).coerceIn(0f, 1f)

    /** The smooth 0..1 step of t between e0 and e1; with e0 above e1 it falls. */
    fun smoothStep(t: Float, e0: Float, e1: Float): Float {
        val x = normalize(t, e0, e1)
        return x * x * (3f - 2f * x)
    }

    /** How far t has come from start to end, clamped to 0..1. */
    fun progress(t: Float, end: Float, start: Float): Float = normalize(t, start, end)

    /** From target toward current by the factor f (f 0 gives target, 1 gives current). */
    fun interpolate(target: Float, current: Float, f: Float): Float = target + (current - target) * f

    /** A bump that is 0 outside a..b and rises to 1 halfway. */
    fun pulse(a: Float, b: Float, t: Float): Float =
        if (t <= a || t >= b) 0f else sin(PI.toFloat() * (t - a) / (b - a))

    /**
     * The area under the line from p to q (x is time, y is speed), i.e. the distance covered
     * while the speed changes linearly from p.y to q.y.
     */
    fun distance(p: Vector2, q: Vector2): Float = (q.x - p.x) * (p.y + q.y) / 2f
}
