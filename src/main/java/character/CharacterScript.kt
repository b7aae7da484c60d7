package character

import animal.move.BaseCommand

/** Commands that any villager script can queue. */
object CharacterScript {
    /** Hides the villager at once (it has gone indoors). */
    class HideCommand : BaseCommand() {
        override fun getName2() = "hide"

        override fun start() {
            actor.ixriTix.setVisible(false)
            complete()
        }
    }
}
