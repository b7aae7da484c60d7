// Stands in for the host's event types (rs.core.event Event, DeltaEvent, EventListener).
package rs.core.event

open class Event(@JvmField var data: Any? = null)

class DeltaEvent(delta: Any?) : Event(delta) {
    val delta: Any?
        get() = data
}

interface EventListener {
    fun onEvent(event: Any?)
}
