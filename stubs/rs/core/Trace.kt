// Stands in for the host's trace switch: when on, the skeletal stand-in prints one line per animation set on a track.
package rs.core

object Trace {
    @JvmStatic
    var enabled: Boolean = false
}
