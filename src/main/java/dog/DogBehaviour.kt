package dog

import animal.move.BaseCommand
import animal.move.CallbackCommand
import animal.move.DelayAction
import ixritix.AnimationEvent
import ixritix.IxriTix
import rs.lib.mp.spine.SpineTrackEntry
import scene.SceneMap
import street.Street
import util.Angles
import village.life.Actor
import village.life.HumanKind
import village.life.VillageLandscape
import village.life.VillageLifePart
import village.location.Location

/** A dog script seen as the dog's own actor (pair behaviours and the bench ask for it). */
typealias DogActor = DogBehaviour

/**
 * The base of the dog's scripts: registers the script's events while it runs and calls
 * onActivate when it starts and onLeave when it ends. Queues commands through enqueue.
 */
open class DogBehaviour(actor: IxriTix) : Actor("dog_behaviour", actor) {
    private var exclusive = false
    private var flagBits = 0u

    /** The village part the dog lives in. */
    val village: VillageLifePart
        get() = (actor.landscape as VillageLandscape).villageLife

    /** The level the dog walks on. */
    val level: Location.Type
        get() = getDogActor().level

    fun setExclusive(value: Boolean) {
        exclusive = value
    }

    fun isExclusive(): Boolean = exclusive

    /** Start flags; bit 1 places the dog at its start spot at once instead of walking there. */
    fun getFlags(): UInt = flagBits

    fun setFlags(value: UInt) {
        flagBits = value
    }

    fun getDogActor(): Dog = actor as Dog

    /** The human this dog script plays with. */
    open fun getOwnerKind(): HumanKind = HumanKind.GRANDPA

    fun getSpots(): SceneMap = village.sceneMap

    /** The village road the dog may run along. */
    fun getStreet(): Street = Street(getSpots().getSpot(26).z)

    fun enqueue(command: BaseCommand) = addCommand(command)

    fun enqueueDelay(ms: Long) = addCommand(DelayAction(ms.toInt()))

    fun enqueueCallback(block: () -> Unit) = addCommand(CallbackCommand { block() })

    /** Brings a hidden dog into the scene at the yard's left edge. */
    fun spawn() {
        if (actor.isVisible) return
        val spot = getSpots().getSpot(24)
        actor.worldX = spot.x
        actor.worldZ = spot.z
        direction = Angles.RIGHT
        actor.setVisible(true)
    }

    fun turnTo(direction: Int) {
        this.direction = direction
        facing = direction
    }

    /** The side the dog faces at home: towards the house. */
    fun getHomeDirection(): Int = if (actor.worldX > getSpots().getSpot(0).x) Angles.LEFT else Angles.RIGHT

    fun getAnimator(): Animator = animator

    private val animator = Animator()

    /** Plays the dog's clips on its tracks. */
    inner class Animator {
        fun playEvent(track: Int, e: AnimationEvent): SpineTrackEntry? = trackControl.setAnimation(track, e)

        fun playAnimation(track: Int, name: String, loop: Boolean, additive: Boolean): SpineTrackEntry? =
            trackControl.setAnimation(track, AnimationEvent(name, additive, loop))

        fun clearTracks() = resetAnimation()

        fun getTrackEntries(): Array<SpineTrackEntry?> = actor.trackEntries
    }

    override fun onStart() {
        registerEvents()
        onActivate()
    }

    override fun onExit() {
        unregisterEvents()
        onLeave()
    }

    open fun onActivate() {}
    open fun onLeave() {}
    open fun registerEvents() {}
    open fun unregisterEvents() {}
}
