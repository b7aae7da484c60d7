package scene

import spot.Spot
import kotlin.random.Random

/**
 * The village's spot map: every numbered place actors walk to, sit at or are posed on, in world
 * x and z. The positions scale with the landscape (1 = the village's own layout).
 */
class SceneMap {
    private val spots = ArrayList<Spot>()

    init {
        rebuild(1f)
    }

    /** Lays the spots out again for the given world scale. */
    fun rebuild(scale: Float) {
        spots.clear()
        for ((i, row) in LAYOUT.withIndex()) {
            spots.add(Spot(i, row.x * scale, row.z * scale, row.type))
        }
    }

    val size: Int get() = spots.size

    fun getSpot(index: Int): Spot = spots[index]

    fun spotAt(index: Int): Spot = spots[index]

    fun getPoint(index: Int): Spot = spots[index]

    /** The spots are also the nodes of the walking routes. */
    fun getNode(index: Int): Spot = spots[index]

    operator fun get(index: Int): Spot = spots[index]

    /** A random spot out of the given indices. */
    fun pickFrom(indices: List<Int>): Spot = spots[indices[Random.nextInt(indices.size)]]

    private class Row(val x: Float, val z: Float, val type: Spot.Type)

    companion object {
        private val G = Spot.Type.GROUND
        private val LAYOUT = listOf(
            Row(-60f, 600f, G),                     // 0 house yard, where the dog sits for the fetch
            Row(180f, 640f, G),                     // 1 yard, right of the door
            Row(-260f, 700f, Spot.Type.BENCH),      // 2 the door, grandma's milk bowl by the porch
            Row(-420f, 660f, G),                    // 3
            Row(420f, 620f, G),                     // 4
            Row(-150f, 560f, G),                    // 5 dog's lying place
            Row(-600f, 700f, G),                    // 6
            Row(600f, 700f, G),                     // 7
            Row(-480f, 820f, Spot.Type.TREE),       // 8 the big tree
            Row(-300f, 860f, G),                    // 9
            Row(300f, 860f, G),                     // 10
            Row(520f, 1000f, G),                    // 11 back yard
            Row(-700f, 900f, G),                    // 12
            Row(150f, 1450f, Spot.Type.WATER),      // 13 the pond bank
            Row(700f, 900f, G),                     // 14
            Row(380f, 1050f, G),                    // 15 back yard
            Row(-100f, 900f, Spot.Type.WELL),       // 16 the well
            Row(100f, 900f, G),                     // 17
            Row(-200f, 1300f, Spot.Type.WATER),     // 18 fishing place
            Row(-800f, 560f, G),                    // 19
            Row(-200f, 640f, G),                    // 20 yard, where grandpa feeds the chickens and digs
            Row(560f, 520f, G),                     // 21 front path, right
            Row(760f, 500f, G),                     // 22 front path, far right
            Row(-420f, 540f, G),                    // 23 front path, left
            Row(-760f, 500f, G),                    // 24 front path, far left
            Row(-620f, 980f, Spot.Type.PASTURE),    // 25 milking place by the shed
            Row(0f, 300f, Spot.Type.ROAD),          // 26 road, middle
            Row(900f, 300f, Spot.Type.ROAD),        // 27 road, right end
            Row(-900f, 300f, Spot.Type.ROAD),       // 28 road, left end
            Row(700f, 1150f, G),                    // 29 back route
            Row(540f, 1200f, G),                    // 30
            Row(360f, 1250f, G),                    // 31
            Row(180f, 1300f, G),                    // 32
            Row(260f, 760f, G),                     // 33
            Row(-340f, 640f, Spot.Type.BENCH),      // 34 the bench
            Row(-560f, 1100f, Spot.Type.HOUSE),     // 35 the shed
            Row(0f, 760f, Spot.Type.HOUSE),         // 36 by the house
            Row(-200f, 1150f, G),                   // 37 back route
            Row(-420f, 1150f, G),                   // 38
            Row(-640f, 1150f, G),                   // 39
            Row(-200f, 1000f, G),                   // 40
            Row(200f, 1000f, Spot.Type.PASTURE),    // 41
            Row(300f, 1100f, Spot.Type.PASTURE),    // 42 pasture, the cow's place
            Row(0f, 1100f, G),                      // 43 back route
            Row(-760f, 800f, G),                    // 44
            Row(760f, 800f, G),                     // 45
            Row(-900f, 1000f, G),                   // 46
            Row(900f, 1000f, G)                     // 47
        )
    }
}
