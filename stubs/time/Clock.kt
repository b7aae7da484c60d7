// Stands in for the host's frame clock (time.Clock): simulated milliseconds that advance only in frames, each frame told to onFrame listeners.
package time

import rs.core.event.TypedSignal

object Clock {
    const val FRAME_MS = 33L

    /** Start of the simulated time: 2024-06-01 12:00 UTC. */
    const val START_MS = 1717243200000L

    private var now = START_MS

    @JvmStatic
    val onFrame = TypedSignal<Long>()

    @JvmStatic
    fun currentTimeMillis(): Long = now

    @JvmStatic
    fun getHour(timeMs: Long): Int = ((timeMs / 3600000L) % 24L).toInt()

    /** Advances the clock by ms in frames of FRAME_MS (the last frame may be shorter), running every frame listener. */
    @JvmStatic
    fun advance(ms: Long) {
        var left = ms
        while (left > 0) {
            val dt = if (left < FRAME_MS) left else FRAME_MS
            now += dt
            left -= dt
            onFrame.dispatch(dt)
        }
    }
}
