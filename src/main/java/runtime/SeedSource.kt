package runtime

import time.Clock

/** Seeds for random generators, taken from the host clock. */
object SeedSource {
    fun seed(): Int = Clock.currentTimeMillis().toInt()
}
