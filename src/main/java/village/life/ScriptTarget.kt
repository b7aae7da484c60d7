package village.life

import village.location.Location

/** A target with points to turn to once it is ready, on one level. */
interface ScriptTarget : Target {
    val levelId: Location.Kind

    fun points(): List<Target.Point>

    fun isReady(): Boolean

    /** Runs block once the target is ready. */
    fun onReady(block: () -> Unit)
}
