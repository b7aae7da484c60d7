package village.life

/** The steps of a visit at a gate. */
object ScriptStep {
    /** One step: its number and how many times it is played. */
    class Entry(val step: Int, val count: Int = 1)
}
