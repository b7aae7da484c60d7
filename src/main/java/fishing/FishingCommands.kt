package fishing

import xh.BaseScene

/**
 * Commands of grandpa's play with the dog: a stop of whole seconds after a walk, and the short
 * pause before a scene clears.
 */
object FishingCommands {
    /** Stands still for [seconds]. */
    class Delay(seconds: Int) : BaseScene.PauseAction(seconds)

    /** Stands still for a second. */
    class Pause : BaseScene.PauseAction(1)
}
