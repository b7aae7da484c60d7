package app.grandma

import animal.move.DisappearAction
import animal.move.OpenDoorAction
import animal.move.WalkToSpotAction
import house.HouseDoor
import ixritix.IxriTix
import kotlin.reflect.KClass

/**
 * Grandma comes out into the yard and shows her mood for a few clips, then goes home. Started for
 * a special event (index other than 0), the mood is that one and she is in the special state.
 */
class GrandmaMood(actor: IxriTix) : GrandmaScript("grandma_mood", actor) {
    /** Showing the mood of a special event. */
    class SpecialState

    private var clipsLeft = 2 + random().nextInt(3)
    private var leaving = false

    private val mood: String
        get() = moods[if (getIndex() in moods.indices) getIndex() else random().nextInt(moods.size)]

    override fun stateClass(): KClass<*> =
        if (getIndex() != 0 && !leaving) SpecialState::class else GrandmaMood::class

    override fun doStart() {
        if (canSpawn(1)) {
            spawn()
        } else {
            enterFrom(1)
        }
        addAction(WalkToSpotAction(MOOD_SPOT))
    }

    override fun doNextAction() {
        if (leaving) return
        if (clipsLeft > 0) {
            clipsLeft--
            addAnimation(mood)
            return
        }
        leaving = true
        addAction(WalkToSpotAction(2))
        addAction(OpenDoorAction())
        addAction(HouseDoor.Enter())
        addAction(DisappearAction())
    }

    companion object {
        private const val MOOD_SPOT = 0
        private val moods = arrayOf("mood/happy", "mood/sad", "mood/angry", "mood/surprised")
    }
}
