package village.trees

import landscape.LandscapeContext
import landscape.LandscapeDelta
import rs.lib.mp.pixi.Container
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.sign
import kotlin.math.sin

/**
 * One group of pines in the part's content: on every refresh the group sways a step with the wind; the wind is read
 * again on a full or a weather delta.
 */
class TreeGroup(private val context: LandscapeContext, private val mc: Container, private val scale: Float) {
    private val originX = mc.x
    private var wind = context.getWindSpeed()
    private var phase = 0f

    fun update(delta: LandscapeDelta) {
        if (delta.all || delta.weather) {
            wind = context.getWindSpeed()
        }
    }

    fun refresh() {
        phase += PHASE_STEP
        // The sway grows with the wind up to 20 m/s and leans the way the wind blows.
        val amplitude = min(abs(wind), 20f) * SWAY_PER_MS * scale
        mc.x = originX + sign(wind) * amplitude * (1f + sin(phase)) / 2f
    }

    fun pause() {
        phase = 0f
        mc.x = originX
    }

    companion object {
        private const val PHASE_STEP = 0.2f
        private const val SWAY_PER_MS = 0.4f
    }
}
