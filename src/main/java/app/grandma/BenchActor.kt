package app.grandma

import animal.move.BaseCommand
import animal.move.DisappearAction
import animal.move.OpenDoorAction
import animal.move.WalkToSpotAction
import house.HouseDoor
import ixritix.AnimationEvent
import spot.Spot
import kotlin.reflect.KClass

/**
 * Grandma sits on the bench a while, then goes home. On the bench she is the partner of the pair
 * scenes (petting the cat or the dog, napping with grandpa, watching the artist); started for a
 * special event (index other than 0) she is in the special state.
 */
class BenchActor(grandma: Grandma, private val variant: Int) : GrandmaScript("grandma_bench", grandma) {
    /** Walking to the bench or away from it. */
    class WalkState

    /** Sitting on the bench. */
    class SitState

    /** On the bench for a special event, or in a pair scene. */
    class SpecialState

    private var sitting = false
    private var leaving = false
    private val stay = 30f + random().nextInt(60)

    /** Plays one clip on track 0 and completes when it ends. */
    inner class PlayAnimation(private val clip: String) : BaseCommand() {
        override fun getName2(): String = "play($clip)"

        override fun start() {
            trackControllerBase.createTrackEntry(0, AnimationEvent(clip, false))
        }

        override fun update2(dt: Float) {
            waitTrack(0, dt)
        }
    }

    /** The bench and the places on it, by spot. */
    inner class Model {
        fun part(i: Int): Spot = getSpots().getSpot(i)
    }

    fun model(): Model = Model()

    fun isSitting(): Boolean = sitting && !leaving

    override fun stateClass(): KClass<*> = when {
        partners().isNotEmpty() || (getIndex() != 0 && isSitting()) -> SpecialState::class
        isSitting() -> SitState::class
        else -> WalkState::class
    }

    override fun doStart() {
        if (canSpawn(1)) {
            placeAtSpot(BENCH_SPOT)
        } else {
            enterFrom(1)
            addAction(WalkToSpotAction(BENCH_SPOT))
        }
        setDirection(variant + 1)
        addCommand(PlayAnimation("bench/sit"))
        addCallback { sitting = true }
    }

    override fun doNextAction() {
        if (leaving) return
        if (getRunTime() > stay) {
            leaving = true
            addCommand(PlayAnimation("bench/stand_up"))
            addAction(WalkToSpotAction(2))
            addAction(OpenDoorAction())
            addAction(HouseDoor.Enter())
            addAction(DisappearAction())
            return
        }
        addCommand(PlayAnimation("bench/idle"))
    }

    companion object {
        const val BENCH_SPOT = 34

        /** Her side of the bench sleep, one clip a step. */
        val sleepAnimations = arrayOf("bench/sleep_start", "bench/sleep_idle", "bench/sleep_idle", "bench/sleep_finish")
    }
}
