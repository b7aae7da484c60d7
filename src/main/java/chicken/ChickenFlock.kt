package chicken

import animal.move.DelayAction
import dog.WalkToAction
import flock.ActionEntry
import ixritix.AnimationEvent
import ixritix.IxriTix
import landscape.LandscapeView
import village.life.Actor
import village.life.VillageLandscape
import kotlin.random.Random

/**
 * The chickens in the yard. Each chicken is a skeletal actor named "chicken" in the village part's
 * container with an entry saying what it does: 25 pecking where grandpa throws feed in the yard,
 * 26 pecking by the door, 27 scratching by the well, 34 pecking by the bench where grandpa feeds
 * them sitting. Now and then each chicken walks a few steps about its place and pecks there. In
 * winter the flock stays in the coop.
 */
class ChickenFlock(private val view: LandscapeView) {
    private val chickens = ArrayList<Chicken>()
    private val entries = ArrayList<ActionEntry>()
    private var started = false

    private val life
        get() = (view.landscape as VillageLandscape).villageLife

    private val isWinter: Boolean
        get() = view.model.season.value == "winter"

    fun start() {
        if (started) return
        started = true
        for (i in 0 until COUNT) {
            val chicken = Chicken(view)
            life.container.addChild(chicken)
            chickens.add(chicken)
            chicken.loadThen { it.activate() ; place(chicken) ; chicken.scheduleTiming() }
        }
        update()
    }

    /** Gives every chicken a new action and place; in winter the flock is hidden with no entries. */
    fun update() {
        entries.clear()
        for (chicken in chickens) {
            if (isWinter) {
                chicken.script?.cancel()
                chicken.setVisible(false)
            } else {
                entries.add(ActionEntry(IDLE_ACTIONS[Random.nextInt(IDLE_ACTIONS.size)]))
                if (chicken.isInitialized) place(chicken)
            }
        }
    }

    private fun spotOf(chicken: IxriTix) = life.sceneMap.getSpot(SPOTS.getValue(entries[chickens.indexOf(chicken)].getActionId()))

    private fun place(chicken: IxriTix) {
        val index = chickens.indexOf(chicken)
        if (isWinter || index < 0 || index >= entries.size) {
            chicken.setVisible(false)
            return
        }
        val spot = spotOf(chicken)
        chicken.worldX = spot.x + Random.nextInt(-60, 61)
        chicken.worldZ = spot.z + Random.nextInt(-20, 21)
        chicken.direction = 1 + Random.nextInt(2)
        chicken.setVisible(true)
        chicken.spineObject.setAnimation(0, "idle/peck", true)
    }

    /** Grandpa throws feed: every chicken takes up the given action (25 in the yard, 34 by the bench). */
    fun feed(actionId: Int) {
        if (isWinter) return
        entries.clear()
        for (chicken in chickens) {
            entries.add(ActionEntry(actionId))
            if (chicken.isInitialized) chicken.runScript(Peck(chicken))
        }
    }

    fun forEachEntry(f: (ActionEntry) -> Unit) {
        entries.forEach(f)
    }

    fun dispose() {
        for (chicken in chickens) {
            if (!chicken.isDisposed) chicken.dispose()
        }
        chickens.clear()
        entries.clear()
        started = false
    }

    /** One chicken; at each of its turns it goes pecking about its place. */
    private inner class Chicken(view: LandscapeView) : IxriTix(view) {
        init {
            name = "chicken"
            assetName = "chicken"
            assetSource = "chicken"
            skinNames = arrayOf("chicken.skel")
            idleAnimation = "idle/peck"
            walkStep = 60f
        }

        override fun onTick(deltaSeconds: Float) {
            if (isWinter || chickens.indexOf(this) >= entries.size) scheduleTiming() else runScript(Peck(this))
        }

        /** Even a pecking cut short (the flock goes into the coop for winter) arms the next turn. */
        override fun doScriptFinish() {
            scheduleTiming()
        }
    }

    /** Walks the chicken to a point about its action's place and pecks there a while. */
    private inner class Peck(private val chicken: Chicken) : Actor("chicken_peck", chicken) {
        override fun onStart() {
            val spot = spotOf(chicken)
            chicken.setVisible(true)
            addCommand(WalkToAction(spot.x + Random.nextInt(-60, 61), spot.z + Random.nextInt(-20, 21)))
            addCallback { trackControl.setAnimation(0, AnimationEvent("idle/peck", false, true)) }
            addCommand(DelayAction(Random.nextInt(3000, 8001)))
            finish()
        }
    }

    companion object {
        private const val COUNT = 3
        private val IDLE_ACTIONS = listOf(25, 26, 27)
        /** Where each action takes place: the yard where grandpa feeds, the door, the well, the bench. */
        private val SPOTS = mapOf(25 to 20, 26 to 1, 27 to 16, 34 to 34)
    }
}
