package scripting

/** A script that can be interrupted, and says whether it was. */
interface InterruptibleEvent {
    val interrupted: Boolean
}
