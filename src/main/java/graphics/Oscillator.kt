package graphics

import kotlin.math.PI
import kotlin.math.cos

/** Slow pulsing of light and alpha. */
object Oscillator {
    /**
     * 1 at t = 0, dipping to 1 - depth and back, `rate` times a minute (t in seconds): e.g.
     * wave(t, 60, 0.5) goes 1, 0.5, 1 every second.
     */
    fun wave(t: Float, rate: Float, depth: Float): Float =
        1f - depth * (0.5f - 0.5f * cos(2f * PI.toFloat() * t * rate / 60f))

    fun fade(t: Float, rate: Float, depth: Float): Float = wave(t, rate, depth)

    fun oscillate(t: Float, rate: Float, depth: Float): Float = wave(t, rate, depth)

    /** A light level clamped to 0..1. */
    fun normalize(v: Float): Float = v.coerceIn(0f, 1f)
}

typealias Easing = Oscillator
