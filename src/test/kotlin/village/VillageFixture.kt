package village

import host.VillageHost
import rs.core.LogSink
import rs.core.Trace

/** The host and the village built exactly as the start builds them, with the log lines it writes kept. */
class VillageFixture : AutoCloseable {
    val lines = ArrayList<String>()
    private val sink: (String) -> Unit = { lines.add(it) }
    val host = VillageHost()

    init {
        Trace.enabled = true
        LogSink.listeners.add(sink)
        host.start()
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
