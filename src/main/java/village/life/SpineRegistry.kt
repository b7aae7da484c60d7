package village.life

import app.grandma.Grandma
import cat.behavior.Cat
import cow.Cow
import dog.Dog
import horse.Horse
import ixritix.IxriTix
import pig.Pig
import rs.core.task.Task
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import tractor.Tractor
import village.grandpa.GrandpaActor

/**
 * Makes and owns the village's actors and skeletal props in the life part's container. Every
 * actor is put on the scene at its home spot and loaded; once loaded it is activated. Props
 * (well, stump, tree, tree_add, snowman) are loaded by the preload task and shown in their own
 * actors named "<prop>_spn".
 */
class SpineRegistry(private val life: VillageLifePart) {
    private val view
        get() = life.landscapeView

    private fun <T : IxriTix> place(actor: T, spot: Int, dx: Float = 0f): T {
        val s = life.sceneMap.getSpot(spot)
        actor.worldX = s.x + dx
        actor.worldZ = s.z
        life.container.addChild(actor)
        actor.loadThen { it.activate() }
        return actor
    }

    fun createGrandpa(): GrandpaActor = place(GrandpaActor(view), 0, -60f)

    fun createGrandma(): Grandma = place(Grandma(view), 0, 60f)

    fun createDog(): Dog = place(Dog(view), 5)

    fun createHorse(): Horse = place(Horse(view), 22)

    fun createCow(): Cow = place(Cow(view), 42)

    fun createPig(): Pig = place(Pig(view), 35)

    fun createCat(): Cat = place(Cat(view), 8)

    fun createTractor(): Tractor = place(Tractor(view), 27)

    private fun load(name: String, cb: (SpineObject?) -> Unit): Task {
        val landscape = life.landscape
        val task = SpineLoadTask(landscape.renderer, landscape.spineManager, "${landscape.dirUrl}/$name.zip", name, arrayOf("$name.skel"))
        task.setOnFinishCallbackFun { cb(if (task.isSuccess()) task.getObj() else null) }
        return task
    }

    fun loadDoor(cb: (SpineObject?) -> Unit): Task = load("door", cb)

    fun loadWell(cb: (SpineObject?) -> Unit): Task = load("well", cb)

    fun loadStump(cb: (SpineObject?) -> Unit): Task = load("stump", cb)

    fun loadTree(cb: (SpineObject?) -> Unit): Task = load("tree", cb)

    fun loadTreeAdd(cb: (SpineObject?) -> Unit): Task = load("tree_add", cb)

    fun loadSnowman(cb: (SpineObject?) -> Unit): Task = load("snowman", cb)

    /** Shows the skeleton in a new actor named "<name>_spn" at the spot. */
    private fun attach(name: String, spine: SpineObject, spot: Int, dx: Float = 0f): IxriTix {
        val actor = IxriTix(view, spine)
        actor.name = "${name}_spn"
        val s = life.sceneMap.getSpot(spot)
        actor.worldX = s.x + dx
        actor.worldZ = s.z
        life.container.addChild(actor)
        spine.setPlaying(true)
        return actor
    }

    fun attachWell(spine: SpineObject) {
        attach("well", spine, 16)
        spine.setAnimation(0, "idle", true)
    }

    fun attachStump(spine: SpineObject) {
        attach("stump", spine, 35, 120f)
    }

    /** The tree sways on track 1; the wind code sets that track's alpha. */
    fun attachTree(spine: SpineObject): IxriTix {
        val actor = attach("tree", spine, 8)
        spine.setAnimation(0, "idle", true)
        spine.setAnimation(1, "wind", true)
        return actor
    }

    fun attachTreeAdd(spine: SpineObject) {
        attach("tree_add", spine, 8, 1f)
    }

    fun attachSnowman(spine: SpineObject?) {
        if (spine == null) return
        attach("snowman", spine, 0, -140f)
        spine.setAnimation(0, "idle", true)
    }

    /** Puts the snowman (back) on the scene. */
    fun addChild(spine: SpineObject?) {
        attachSnowman(spine)
    }

    /** Starts the actors the part does not start itself: grandpa and the pig. */
    fun start() {
        life.grandpa.start()
        life.pig.start()
    }
}
