package core

object Defaults {
    /** Shows debugging markers (e.g. walk destinations). */
    var debugEnabled = false
}
