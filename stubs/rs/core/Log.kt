// Stands in for the host's logging functions (rs.core log/severe/logDebug): lines go to standard output and to the
// listeners the host adds.
package rs.core

object LogSink {
    @JvmField
    val listeners = ArrayList<(String) -> Unit>()

    @JvmStatic
    fun write(line: String) {
        println(line)
        for (l in listeners.toList()) l(line)
    }
}

fun log(message: String) = LogSink.write(message)

fun logDebug(message: String) = LogSink.write(message)

fun severe(message: String) = LogSink.write("SEVERE: $message")
