package animal.move

class BarrierCommand : BaseCommand() {
    override val name: String = "Barrier"

    override fun getName2(): String {
        return name
    }

    override fun start() {

    }

    override fun update2(dt: Float) {
        // Wait until every sibling has reached a barrier, then release the others
        for (sibling in actor.siblings) {
            if (sibling.commandQueue.currentKClass != BarrierCommand::class) return
        }
        for (sibling in actor.siblings) {
            // The first actor to see every sibling at a barrier completes; the others' barriers
            // are cancelled rather than completed.
            if (sibling != actor) sibling.commandQueue.cancel()
        }
        complete()
    }
}
