package walking

import landscape.LandscapeView
import mathutil.MathUtil
import mood.Mood
import kotlin.math.max
import kotlin.math.min

/**
 * Grandpa's daily state: his energy (amount, 0..1, restored while time passes), his joy (-1..1,
 * fading back to 0, giving the mood stage) and the phase of his day (0 at night, when he only
 * idles at home, 1 in the daytime).
 */
class WalkState(private val landscapeView: LandscapeView) : Mood {
    private var energy = 1f
    private var joy = 0f
    private var stillTime = 0f

    /** Mood stage: 1 happy, 2 sad, 0 neutral. */
    override val stage: Int
        get() = if (joy > 0.3f) 1 else if (joy < -0.3f) 2 else 0

    val amount: Float
        get() = energy

    val isIdle: Boolean
        get() = getPhase() == 0

    /** True after a long time without a scene that moved him. */
    val isStill: Boolean
        get() = stillTime > STIFF_SECONDS

    fun setAmount(value: Float) {
        energy = value.coerceIn(0f, 1f)
        stillTime = 0f
    }

    /** Time passes: energy comes back, joy fades and stillness grows; seconds. */
    fun update(seconds: Float) {
        energy = min(1f, energy + seconds / RECOVERY_SECONDS)
        joy = if (joy > 0f) max(0f, joy - seconds / JOY_SECONDS) else min(0f, joy + seconds / JOY_SECONDS)
        stillTime += seconds
    }

    fun reset() {
        energy = 1f
        joy = 0f
        stillTime = 0f
    }

    fun getPhase(): Int {
        val hour = MathUtil.toHour(landscapeView.context.clock.hour)
        return if (hour < 6 || hour >= 22) 0 else 1
    }

    fun isTired(): Boolean = energy < 0.3f

    fun isFresh(): Boolean = energy > 0.7f

    fun isStiff(): Boolean = isStill

    fun needsStretch(): Boolean = isStiff() || isTired()

    fun addJoy(value: Float) {
        joy = (joy + value).coerceIn(-1f, 1f)
    }

    fun isEnabled(): Boolean = getPhase() != 0

    fun isOutside(): Boolean = getPhase() != 0

    fun level(): Float = energy

    companion object {
        private const val RECOVERY_SECONDS = 600f
        private const val JOY_SECONDS = 300f
        private const val STIFF_SECONDS = 120f
    }
}
