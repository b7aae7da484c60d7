package village.life

/**
 * Where and when a grandpa scene may start: the location names it is played in, the weather kinds
 * it needs (empty: any), the air and the felt temperature ranges, the hours (inclusive), and
 * whether it may start while grandpa idles at home, in extreme temperatures or in severe weather.
 */
class LocationRule(
    val landscapes: Collection<String>,
    val skins: Collection<String>,
    val xRange: Span,
    val yRange: Span,
    val levels: IntRange,
    private val idle: Boolean,
    private val walk: Boolean,
    private val stand: Boolean
) {
    class Span(val start: Float, val end: Float)

    fun allowsIdle(): Boolean = idle

    fun allowsWalk(): Boolean = walk

    fun allowsStand(): Boolean = stand
}
