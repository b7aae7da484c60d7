package xh

import ai.AnimationActor
import app.grandma.Grandma
import chicken.ChickenFlock
import controller.DoorController
import geom.Vector2
import scene.SceneMap
import spot.Spot
import village.life.VillageLifePart
import java.util.WeakHashMap

/**
 * The village as the grandpa scenes see it: the shared prop actor (the pig at the door, the sled),
 * grandma, the house door, the routes and the container actors are drawn in.
 */
class SceneVillage private constructor(private val life: VillageLifePart) {
    private var prop: AnimationActor? = null

    /** The prop actor the door and sled scenes animate; made hidden on first use. */
    fun propActor(): AnimationActor {
        val existing = prop
        if (existing != null && !existing.isDisposed) return existing
        val actor = AnimationActor(life.landscapeView)
        actor.name = "scene_prop"
        actor.assetName = "grandpa"
        actor.assetSource = "grandpa"
        actor.skinNames = arrayOf("scene.skel")
        actor.setVisible(false)
        life.container.addChild(actor)
        actor.loadThen { }
        prop = actor
        return actor
    }

    /** Grandma, who comes to the door with the pan. */
    fun grandma(): Grandma = life.grandma

    /** The house door. */
    fun house(): DoorController = life.doorController

    fun routes(): Routes = Routes(life.sceneMap)

    val disposed: Boolean
        get() = life.isDisposed

    fun container(): rs.lib.mp.pixi.Container = life.container

    companion object {
        private val byPart = WeakHashMap<VillageLifePart, SceneVillage>()

        fun of(life: VillageLifePart): SceneVillage = byPart.getOrPut(life) { SceneVillage(life) }
    }
}

/** The village's spots by index. */
class Routes(private val map: SceneMap) {
    fun byIds(ids: List<Int>): Route = Route(ids, map)
}

/** A route through spots, in order. */
class Route(val ids: List<Int>, private val map: SceneMap) {
    val size: Int
        get() = ids.size

    fun getNode(i: Int): Spot = map.getSpot(ids[i])

    fun positions(): List<Vector2> = ids.map { map.getSpot(it).getPosition() }

    /** The position of the route's spot nearest to the point (x, z). */
    fun getNodeAt(p: Vector2): Vector2 =
        map.getSpot(ids.minBy { (map.getSpot(it).x - p[0]) * (map.getSpot(it).x - p[0]) + (map.getSpot(it).z - p[1]) * (map.getSpot(it).z - p[1]) }).getPosition()

    /** The spot index a pass entering from the left heads for: the route's right end. */
    val nodeIndexLeft: Int
        get() = ids.maxBy { map.getSpot(it).x }

    /** The spot index a pass entering from the right heads for: the route's left end. */
    val nodeIndexRight: Int
        get() = ids.minBy { map.getSpot(it).x }
}

/**
 * The spots of the village as places grandpa walks between: positions by index, the straight
 * path between two of them, and the ground they stand on.
 */
class PathMap(private val map: SceneMap) {
    fun getPoint(i: Int): Spot = map.getSpot(i)
    fun getLocation(i: Int): Spot = map.getSpot(i)
    fun point(i: Int): Spot = map.getSpot(i)
    fun getSpot(i: Int): Spot = map.getSpot(i)

    /** The spots walked from one to the other, the first one included. */
    fun findPath(from: Int, to: Int): List<Int> = if (from == to) listOf(from) else listOf(from, to)

    /** The ground is flat: a point projects onto itself. */
    fun project(v: Vector2): Vector2 = v.copy()

    /** The index of the spot nearest to (x, z). */
    fun nearest(x: Float, z: Float): Int {
        var best = 0
        var bestDistance = Float.MAX_VALUE
        for (i in 0 until map.size) {
            val s = map.getSpot(i)
            val d = (s.x - x) * (s.x - x) + (s.z - z) * (s.z - z)
            if (d < bestDistance) {
                bestDistance = d
                best = i
            }
        }
        return best
    }
}

/** The yard: the chickens and the house door. */
class Farm(private val village: SceneVillage, private val flock: ChickenFlock) {
    fun getChickens(): Chickens = Chickens(flock)
    fun getDoor(): Door = Door(village.house())
}

class Chickens(private val flock: ChickenFlock) {
    /** Calls the flock to peck at the given place. */
    fun feed(actionId: Int) = flock.feed(actionId)
}

/** The door as the door scenes play it. */
class Door(private val door: DoorController) {
    /** Plays the door animation once at the speed. */
    fun playAnimation(name: String, timeScale: Float) {
        door.playTrack(name, timeScale)
    }

    /** Plays the door animation after the one playing. */
    fun setAnimation(name: String, timeScale: Float, loop: Boolean) {
        door.queueAnimation(name, timeScale, loop)
    }
}
