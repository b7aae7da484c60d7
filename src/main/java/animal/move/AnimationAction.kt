package animal.move

/**
 * Switches the actor's base locomotion clip ("walk", "run"); the moves queued after it walk or run
 * with that clip. Finishes within start().
 */
class AnimationAction(private val animation: String) : BaseCommand() {
    override fun getStateName(): String = "animation($animation)"

    override fun start() {
        actor.spine.baseName = animation
        complete()
    }
}

/** The kite scene's name for the same command. */
typealias MoveAnimationCommand = AnimationAction
