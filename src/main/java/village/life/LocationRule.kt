package village.life

/**
 * Where and when a grandpa scene may start: the location names it is played in, the weather kinds
 * it needs (empty: any), the air and the felt temperature ranges, the hours (inclusive), and
 * whether it may start while grandpa idles at home, in extreme temperatures or in severe weather.
 */
class LocationRule(
    val locations: Collection<String>,
    val weatherKinds: Collection<String>,
    val temperature: Span,
    val feltTemperature: Span,
    val hours: IntRange,
    private val idle: Boolean,
    private val walk: Boolean,
    private val stand: Boolean
) {
    class Span(val start: Float, val end: Float)

    fun allowsIdle(): Boolean = idle

    fun allowsWalk(): Boolean = walk

    fun allowsStand(): Boolean = stand
}
