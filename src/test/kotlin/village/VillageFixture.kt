package village

import host.VillageHost
import platform.Platform
import rs.core.LogSink
import rs.core.Trace

/**
 * The host and the village built exactly as the start builds them, with the log lines it writes kept. [quiet] builds
 * it in the host's test mode: no actor starts its own life, only what the test runs plays.
 */
class VillageFixture(quiet: Boolean = false) : AutoCloseable {
    val lines = ArrayList<String>()
    private val sink: (String) -> Unit = { lines.add(it) }
    val host = VillageHost()

    init {
        Trace.enabled = true
        LogSink.listeners.add(sink)
        val testMode = Platform.isTestMode
        Platform.isTestMode = testMode || quiet
        try { host.start() } finally { Platform.isTestMode = testMode }
    }

    fun event(name: String): Boolean = host.landscape.specialEvent(name)

    fun tick(ms: Long) = host.tick(ms)

    fun logged(text: String): Boolean = lines.any { it.contains(text) }

    override fun close() {
        host.stop()
        LogSink.listeners.remove(sink)
        Trace.enabled = false
    }
}
