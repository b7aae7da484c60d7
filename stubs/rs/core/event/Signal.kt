// Stands in for the host's multicast signals (rs.core.event.Signal and its typed form).
package rs.core.event

open class TypedSignal<T> {
    private val handlers = ArrayList<(T) -> Unit>()
    private val once = HashSet<(T) -> Unit>()

    fun add(handler: (T) -> Unit) {
        handlers.add(handler)
    }

    fun addOnce(handler: (T) -> Unit) {
        handlers.add(handler)
        once.add(handler)
    }

    fun remove(handler: (T) -> Unit) {
        handlers.remove(handler)
        once.remove(handler)
    }

    operator fun plusAssign(handler: (T) -> Unit) = add(handler)

    operator fun minusAssign(handler: (T) -> Unit) = remove(handler)

    fun removeAll() {
        handlers.clear()
        once.clear()
    }

    fun clear() = removeAll()

    fun has(handler: (T) -> Unit): Boolean = handlers.contains(handler)

    fun dispatch(value: T) {
        for (h in handlers.toList()) {
            if (once.remove(h)) handlers.remove(h)
            h(value)
        }
    }
}

class Signal : TypedSignal<Any?>() {
    fun dispatch() = dispatch(null)
}

/** An observable value: listeners get the new value on every change. */
class ObservableValue<T>(initial: T) : TypedSignal<T>() {
    var value: T = initial
        set(v) {
            if (field == v) return
            field = v
            dispatch(v)
        }
}
