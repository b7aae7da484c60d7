package items

import animal.move.BaseCommand
import ixritix.AnimationEvent

/** Steps with the item grandpa carries in a scene (the kite): taking it, holding it, putting it away. */
object ItemCommands {
    /** Takes the item in hand: "item/take" on track 0, done when it ends. */
    class TakeItem : BaseCommand() {
        override fun getStateName(): String = "takeItem"

        override fun start() {
            actor.trackControl.setAnimation(0, AnimationEvent("item/take", false))
        }

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }
    }

    /** Holds the item: "item/hold" loops on track 1 over whatever plays on track 0. */
    class HoldItem : BaseCommand() {
        override fun getStateName(): String = "holdItem"

        override fun start() {
            actor.trackControl.setAnimation(1, AnimationEvent("item/hold", false, true))
            complete()
        }
    }

    /** Turns to face [direction] (1 left, 2 right) with the item. */
    class SetPose(private val direction: Int) : BaseCommand() {
        override fun getStateName(): String = "itemPose($direction)"

        override fun start() {
            actor.setFacing(direction)
            actor.setDirection(direction)
            complete()
        }
    }

    /** Puts the item away: the hold track is emptied and "item/put_away" plays on track 0. */
    class PutItemAway : BaseCommand() {
        override fun getStateName(): String = "putItemAway"

        override fun start() {
            actor.trackControl.setEmptyAnimation(1, 0.2f)
            actor.trackControl.setAnimation(0, AnimationEvent("item/put_away", false))
        }

        override fun update(dt: Float) {
            waitTrack(0, dt)
        }
    }
}
