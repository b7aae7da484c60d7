package app

/** Debug switches: the debug mode flag and the observable "show pivots" option. */
object DebugSettings {
    var isEnabled: Boolean = false

    val showPivots = Option(false)

    /** A Boolean option whose listeners hear every change of its value. */
    class Option(initial: Boolean) {
        private val listeners = ArrayList<(Boolean) -> Unit>()

        var value: Any? = initial
            set(v) {
                if (field == v) return
                field = v
                for (listener in listeners.toList()) listener(v as Boolean)
            }

        fun add(listener: (Boolean) -> Unit) {
            listeners.add(listener)
        }

        fun remove(listener: (Boolean) -> Unit) {
            listeners.remove(listener)
        }
    }
}
