package events

import time.Time

/**
 * The village's event bus. Listeners subscribe to event names; a dispatched event reaches the
 * listeners of its name. A sticky event (or one added with a lifetime) stays active until it is
 * cancelled or its time runs out, and a listener subscribing meanwhile receives it at once.
 */
class EventSource {
    interface EventListener {
        fun onEvent(event: Any?)
    }

    open class DogEvent(
        @get:JvmName("name") val name: String,
        val source: Any?,
        @get:JvmName("value") val value: Any? = null,
        val sticky: Boolean = false,
        val waitTillClose: Boolean = false,
        val spawn: Boolean = false,
    ) {
        fun getName(): String = name

        /** The value as a number; 0 when there is none. */
        fun getValue(): Float = (value as? Number)?.toFloat() ?: 0f

        fun getSender(): Any? = source

        /** The script that sent the event, if a script did. */
        val target: village.life.Actor?
            get() = source as? village.life.Actor

        override fun toString() = "DogEvent($name)"
    }

    private val listeners = LinkedHashMap<String, MutableList<EventListener>>()
    private val active = LinkedHashMap<String, Pair<DogEvent, Long>>()
    private var disposed = false

    init {
        main = this
    }

    fun subscribe(name: String, listener: EventListener) {
        val list = listeners.getOrPut(name) { ArrayList() }
        if (listener !in list) list.add(listener)
        activeEvent(name)?.let { listener.onEvent(it) }
    }

    fun addListener(name: String, listener: EventListener) = subscribe(name, listener)

    fun unsubscribe(listener: EventListener) {
        for (list in listeners.values) list.remove(listener)
    }

    fun removeListener(listener: EventListener) = unsubscribe(listener)

    fun unregister(listener: EventListener) = unsubscribe(listener)

    /** Sends the event to the listeners of its name; a sticky one stays active. */
    fun dispatch(event: DogEvent) {
        if (disposed) return
        if (event.sticky) active[event.name] = event to Long.MAX_VALUE
        deliver(event)
    }

    fun post(event: DogEvent) = dispatch(event)

    /** Sends the event and keeps it active for lifetimeMs. */
    fun add(event: DogEvent, lifetimeMs: Int) {
        if (disposed) return
        active[event.name] = event to Time.now() + lifetimeMs
        deliver(event)
    }

    private fun deliver(event: DogEvent) {
        for (l in listeners[event.name]?.toList() ?: return) l.onEvent(event)
    }

    private fun activeEvent(name: String): DogEvent? {
        val (event, until) = active[name] ?: return null
        if (Time.now() >= until) {
            active.remove(name)
            return null
        }
        return event
    }

    fun isActive(name: String): Boolean = activeEvent(name) != null

    fun contains(name: String): Boolean = isActive(name)

    /** Ends the active event of that name. */
    fun cancel(name: String) {
        active.remove(name)
    }

    fun off(name: String) = cancel(name)

    fun clear(name: String) = cancel(name)

    fun remove(name: String) = cancel(name)

    fun removeEvent(name: String) = cancel(name)

    fun cancelAll() {
        active.clear()
    }

    fun dispose() {
        cancelAll()
        listeners.clear()
        disposed = true
    }

    companion object {
        /** The bus of the village built last; the scripts reach it here. */
        lateinit var main: EventSource
    }
}
