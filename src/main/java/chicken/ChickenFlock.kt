package chicken

import flock.ActionEntry
import ixritix.IxriTix
import landscape.LandscapeView
import village.life.VillageLandscape
import kotlin.random.Random

/**
 * The chickens in the yard. Each chicken is a skeletal actor named "chicken" in the village part's
 * container with an entry saying what it does (25: pecking by the bench, 26: pecking in the yard,
 * 27: scratching by the well). In winter the flock stays in the coop.
 */
class ChickenFlock(private val view: LandscapeView) {
    private val chickens = ArrayList<IxriTix>()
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
            val chicken = IxriTix(view)
            chicken.name = "chicken"
            chicken.assetName = "chicken"
            chicken.assetSource = "chicken"
            chicken.skinNames = arrayOf("chicken.skel")
            life.container.addChild(chicken)
            chickens.add(chicken)
            chicken.loadThen { it.activate() ; place(chicken) }
        }
        update()
    }

    /** Gives every chicken a new action and place; in winter the flock is hidden with no entries. */
    fun update() {
        entries.clear()
        for (chicken in chickens) {
            if (isWinter) {
                chicken.setVisible(false)
            } else {
                entries.add(ActionEntry(ACTIONS[Random.nextInt(ACTIONS.size)]))
                if (chicken.isInitialized) place(chicken)
            }
        }
    }

    private fun place(chicken: IxriTix) {
        val index = chickens.indexOf(chicken)
        if (isWinter || index < 0 || index >= entries.size) {
            chicken.setVisible(false)
            return
        }
        val spot = life.sceneRenderer.getSpot(SPOTS[entries[index].getActionId() - ACTIONS[0]])
        chicken.worldX = spot.x + Random.nextInt(-60, 61)
        chicken.worldZ = spot.z + Random.nextInt(-20, 21)
        chicken.direction = 1 + Random.nextInt(2)
        chicken.setVisible(true)
        chicken.spineObject.setAnimation(0, "idle/peck", true)
    }

    /** Grandpa throws feed: every chicken takes up the given action (25 by the bench, ...). */
    fun feed(actionId: Int) {
        if (isWinter) return
        val id = if (actionId in ACTIONS) actionId else ACTIONS[0]
        entries.clear()
        for (chicken in chickens) {
            entries.add(ActionEntry(id))
            if (chicken.isInitialized) place(chicken)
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

    companion object {
        private const val COUNT = 3
        private val ACTIONS = listOf(25, 26, 27)
        /** Where each action takes place: by the bench, in the yard, by the well. */
        private val SPOTS = listOf(34, 1, 16)
    }
}
