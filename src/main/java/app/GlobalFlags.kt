package app

/** Flags for the whole app. isShotMode is set while a staged shot is shown. */
object GlobalFlags {
    var isShotMode: Boolean = false
}
