package horse

import dog.WalkToAction
import util.Angles
import village.life.Actor
import village.life.VillageLandscape

/**
 * The horse crossing the scene. Scenarios: 0 walks the front path left to right, 1 right to left;
 * 2 and 3 pull the cart along the road (left to right, right to left); 4 and 5 pull the sleigh
 * the same ways; 6 walks the back path (further back with the "far_walk" mode). The horse comes
 * in at one end, leaves at the other and is hidden at the end.
 */
class WalkTask(private val horse: Horse, private val scenario: Int) : Actor("horse_walk", horse) {
    private var variant = "walk"

    fun setMode(value: String) {
        variant = value
    }

    override fun onStart() {
        val spots = (horse.landscape as VillageLandscape).villageLife.sceneMap
        val (from, to) = when (scenario) {
            1 -> Pair(22, 24)
            2, 4 -> Pair(28, 27)
            3, 5 -> Pair(27, 28)
            6 -> Pair(39, 32)
            else -> Pair(24, 22)
        }
        val gait = when (scenario) {
            2, 3 -> "cart"
            4, 5 -> "sleigh"
            else -> "walk"
        }
        val back = if (variant == "far_walk") 200f else 0f
        val a = spots.getSpot(from)
        val b = spots.getSpot(to)
        val dir = if (b.x < a.x) Angles.LEFT else Angles.RIGHT
        horse.worldX = a.x - (if (dir == Angles.RIGHT) EDGE else -EDGE)
        horse.worldZ = a.z + back
        direction = dir
        facing = dir
        horse.setVisible(true)
        addCommand(WalkToAction(b.x + (if (dir == Angles.RIGHT) EDGE else -EDGE), b.z + back, gait))
        addCallback { horse.setVisible(false) }
        finish()
    }

    companion object {
        /** How far past the end spots the horse comes in and goes out. */
        private const val EDGE = 300f
    }
}
