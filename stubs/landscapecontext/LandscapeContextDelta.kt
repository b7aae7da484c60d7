// Stands in for the host's landscape-context change record: which parts of the context changed (carried by DeltaEvent).
package landscapecontext

class LandscapeContextDelta(
    @JvmField var all: Boolean = false,
    @JvmField var season: Boolean = false,
    @JvmField var light: Boolean = false,
    @JvmField var weather: Boolean = false,
    @JvmField var wind: Boolean = false,
    @JvmField var time: Boolean = false
)
