package cow

import animal.move.DelayAction
import dog.WalkToAction
import events.EventSource
import ixritix.AnimationEvent
import util.Angles
import village.life.Actor
import village.life.VillageLandscape
import village.life.cancelAll
import kotlin.random.Random

/**
 * The cow's grazing. Mode 0 walks to the pasture (coming out of the shed if the cow is in; the
 * far end of the pasture with the "far_graze" mode), grazes there and goes back into the shed,
 * out of sight; mode 1 grazes where the cow stands; mode 2 stands at the milking place, still
 * while grandma milks (grandma_milking), until grandma posts cow_finish_milk.
 */
class GrazeTask(private val cow: Cow, private val mode: Int) : Actor("cow_graze", cow), EventSource.EventListener {
    private var variant = "graze"
    private var ready = false

    fun setMode(value: String) {
        variant = value
    }

    /** The cow stands at its grazing or milking place. */
    fun isReady(): Boolean = ready

    private val spots
        get() = (cow.landscape as VillageLandscape).villageLife.sceneMap

    override fun onStart() {
        when (mode) {
            2 -> {
                val place = spots.getSpot(MILK_SPOT)
                cow.worldX = place.x + 80f
                cow.worldZ = place.z
                direction = Angles.LEFT
                facing = Angles.LEFT
                cow.setVisible(true)
                playGraze()
                ready = true
                getEvents().subscribe("cow_finish_milk", this)
                getEvents().subscribe("grandma_milking", this)
            }
            1 -> {
                cow.setVisible(true)
                addCallback { graze() }
                addCommand(DelayAction(Random.nextInt(5000, 10001)))
                finish()
            }
            else -> {
                val shed = spots.getSpot(SHED_SPOT)
                if (!cow.isVisible) {
                    cow.worldX = shed.x
                    cow.worldZ = shed.z
                    cow.setVisible(true)
                }
                val pasture = spots.getSpot(42)
                val back = if (variant == "far_graze") 200f else 0f
                addCommand(WalkToAction(pasture.x + Random.nextInt(-60, 61), pasture.z + back))
                addCallback { graze() }
                addCommand(DelayAction(Random.nextInt(20000, 40001)))
                addCallback { ready = false }
                addCommand(WalkToAction(shed.x, shed.z))
                addCallback { cow.setVisible(false) }
                finish()
            }
        }
    }

    private fun graze() {
        playGraze()
        ready = true
    }

    private fun playGraze() {
        trackControl.setAnimation(0, AnimationEvent("pasture/default_head_pinching_grass", false, true))
    }

    override fun onIdle() {
        // Milking lasts until the event comes.
        if (mode == 2 && !isFinished) addCommand(DelayAction(100))
    }

    override fun onEvent(event: Any?) {
        if ((event as EventSource.DogEvent).name == "grandma_milking") {
            trackControl.setAnimation(0, AnimationEvent("idle/default", false, true))
            return
        }
        getEvents().unsubscribe(this)
        ready = false
        commandQueue.cancelAll()
        finish()
    }

    override fun onExit() {
        getEvents().unsubscribe(this)
    }

    companion object {
        /** Where grandma milks the cow. */
        private const val MILK_SPOT = 25

        /** Where the cow goes in and out of the shed. */
        private const val SHED_SPOT = 35
    }
}
