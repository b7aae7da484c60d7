// Stands in for the host's landscape change record passed to landscape parts: which parts of the landscape changed.
package landscape

class LandscapeDelta(
    @JvmField var all: Boolean = false,
    @JvmField var weather: Boolean = false,
    @JvmField var season: Boolean = false,
    @JvmField var light: Boolean = false
)
