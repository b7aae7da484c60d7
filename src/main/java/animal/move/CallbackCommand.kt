/*
 * Runs the callback once on the owning actor when started, then completes at once.
 */
package animal.move

import village.life.Actor

class CallbackCommand(
        private val callback: (Actor) -> Unit
) : BaseCommand() {

    override val name: String = "callback"

    override fun getName2(): String {
        return name
    }

    override fun start() {
        callback(actor)
        complete()
    }
}
