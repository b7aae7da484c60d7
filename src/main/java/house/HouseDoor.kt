package house

import animal.move.BaseCommand
import ixritix.AnimationEvent
import village.life.VillageLandscape

/** Going through the house door. */
object HouseDoor {
    /**
     * The actor goes into the house: the door plays "<actor>/open_home_in" while the actor plays
     * "home_in" on track 0 (a grandma script plays the pair through its setupHomeAnimation); when
     * that ends the actor is hidden.
     */
    class Enter : BaseCommand() {
        override fun getStateName(): String = "houseEnter"

        override fun start() {
            (actor as? character.SpineScript)?.let { it.setupHomeAnimation(false); return }
            val body = actor.actor
            val door = (body.landscapeView.landscape as VillageLandscape).villageLife.doorController
            door.playTrack("${body.name}/open_home_in", 1f)
            door.queueAnimation("idle", 1f, true)
            actor.trackControl.setAnimation(0, AnimationEvent("home_in", false))
        }

        override fun update(dt: Float) {
            waitTrack(0, dt) { actor.actor.setVisible(false) }
        }
    }
}
