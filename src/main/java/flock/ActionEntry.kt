package flock

/**
 * One chicken of the flock and the action it is doing (25 = pecking near the bench).
 */
class ActionEntry(private val actionId: Int) {
    fun getActionId(): Int = actionId
}
