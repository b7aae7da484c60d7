package runtime

/** The game's run state. */
object GameFlags {
    class Settings {
        /** The settings screen is open. */
        var isEnabled = false
    }

    private val settings = Settings()
    var isPaused = false
    var isSkipping = false
    var isPreview = false

    fun getSettings(): Settings = settings
}
