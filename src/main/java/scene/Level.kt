package scene

import actor.Gate
import util.Angles
import village.location.Location

/**
 * One walking level of the animals: a line across the village at depth centerZ, with its bounds,
 * where animals enter and turn, and the gates that lead to the next (link 3) and previous (link 4)
 * level through a transition clip. Front to back: bench, tree, backyard.
 */
class Level private constructor(
    private val kind: Location.Kind,
    private val z: Float,
    private val gateX: Float
) {
    class Bounds(private val low: Float, private val high: Float) {
        fun low(): Float = low
        fun high(): Float = high
    }

    /** The clip that carries an animal to the other level, and whether it ends facing the other way. */
    class Transition(private val path: String, private val flip: Boolean) {
        fun path(): String = path
        fun flip(): Boolean = flip
    }

    val id: Location.Kind
        get() = kind

    fun id(): Location.Kind = kind

    fun centerZ(): Float = z

    fun bounds(): Bounds = Bounds(-800f, 800f)

    /** Where an animal walking in the facing direction (1 left, 2 right) comes in. */
    fun entryX(facing: Int): Float = if (facing == Angles.LEFT) bounds().high() else bounds().low()

    /** Where an animal walking in the facing direction stops to leave or turn. */
    fun standX(facing: Int): Float = if (facing == Angles.LEFT) bounds().low() + 150f else bounds().high() - 150f

    private val index: Int
        get() = ORDER.indexOf(kind)

    fun nextLevel(): Level = of(ORDER.getOrElse(index + 1) { kind })

    fun previousLevel(): Level = of(ORDER.getOrElse(index - 1) { kind })

    fun nextTransition(): Transition? =
        if (index in 0 until ORDER.size - 1) Transition("walk/transition/up", false) else null

    fun previousTransition(): Transition? =
        if (index > 0) Transition("walk/transition/down", false) else null

    /** The gate of this level, linked to the levels before and after it. */
    fun gates(): List<Gate> {
        val links = ArrayList<Gate.Link>()
        if (nextTransition() != null) links.add(Gate.Link(3))
        if (previousTransition() != null) links.add(Gate.Link(4))
        if (links.isEmpty()) return emptyList()
        return listOf(Gate(gateX, z).also { it.links = links })
    }

    companion object {
        private val ORDER = listOf(Location.Kind.BENCH, Location.Kind.TREE, Location.Kind.BACKYARD)
        private val LEVELS = mapOf(
            Location.Kind.UNDEF to Level(Location.Kind.UNDEF, 640f, 0f),
            Location.Kind.BENCH to Level(Location.Kind.BENCH, 640f, -200f),
            Location.Kind.TREE to Level(Location.Kind.TREE, 820f, -480f),
            Location.Kind.BACKYARD to Level(Location.Kind.BACKYARD, 1050f, 380f)
        )

        fun of(kind: Location.Kind): Level = LEVELS.getValue(kind)
    }
}

/** The place a link leads to from this one: the next level (3), the previous one (4), else here. */
fun Location.Kind.target(linkId: Int): Location.Kind = when (linkId) {
    3 -> Level.of(this).nextLevel().id()
    4 -> Level.of(this).previousLevel().id()
    else -> this
}
