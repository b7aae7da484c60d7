// Stands in for the host's skeletal runtime registry: native skeleton managers created and destroyed by id.
package spineruntime

object SpineSystem {
    val runtime = Runtime()

    class Runtime {
        val bridge = Bridge()

        /** True while the manager of that id exists. */
        fun checkConsistency(id: Long): Boolean = bridge.managers.containsKey(id)
    }

    class Bridge {
        internal val managers = HashMap<Long, String>()
        private var nextId = 1L

        fun createSpineManager(name: String): Long {
            val id = nextId++
            managers[id] = name
            return id
        }

        fun destroySpineManager(id: Long) {
            managers.remove(id)
        }
    }
}
