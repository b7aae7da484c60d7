package animal.move

/**
 * Ends the script once the queue has run up to here: finish() takes effect when the queue drains.
 */
class FinishAction : BaseCommand() {
    override fun getStateName(): String = "finish"

    override fun start() {
        actor.finish()
        complete()
    }
}

typealias FinishCommand = FinishAction
typealias EndAction = FinishAction
typealias EndCommand = FinishAction
