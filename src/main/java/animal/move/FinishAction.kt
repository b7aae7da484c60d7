package animal.move

/**
 * Ends the script once the queue has run up to here: finish() takes effect when the queue drains.
 * A finish step a pair queued ends the pair instead, and the script goes on with its own code.
 */
class FinishAction : BaseCommand() {
    override fun getStateName(): String = "finish"

    override fun start() {
        val pair = actor.pair
        if (pair == null) actor.finish() else if (!pair.isStopped) pair.stop()
        complete()
    }
}

typealias FinishCommand = FinishAction
typealias EndAction = FinishAction
typealias EndCommand = FinishAction
