// Stands in for the host platform (platform.Platform): screenshot, test and debug modes, the observable ignore-actors switch and
// the random seed (fixed unless the host sets it, so runs repeat).
package platform

import rs.core.event.ObservableValue

object Platform {
    @JvmStatic
    var isScreenshotMode: Boolean = false

    @JvmStatic
    var isTestMode: Boolean = false

    @JvmStatic
    var isDebugMode: Boolean = false

    @JvmStatic
    val ignoreActors = ObservableValue(false)

    @JvmStatic
    var seed: Long = 1L

    @JvmStatic
    fun randomSeed(): Long = seed
}
