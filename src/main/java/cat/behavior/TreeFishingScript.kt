/*
 * Tree gate for fishing, open only while the script holds the fishing flag, and it runs
 * TreeFishingBehavior. The season, read once at construction, sets the stand offset and range: in
 * winter -42 within -130 to 0, otherwise -10 within -140 to 0. targetFor turns that offset into a
 * world point beside the tree.
 */
package cat.behavior

import animal.behavior.AnimalGate
import script.ActionEvent
import village.life.ScriptStep
import village.location.Location
import geom.Vector2
import scene.Level
import village.life.Actor

class TreeFishingScript(script: CatScript) : AnimalGate(script, Location.Kind.TREE) {
    init {
        val season = script.context.getSeasonInfo().getSeasonId()
        duration = 18
        standOffset = if (season == "winter") -42f else -10f
        range = if (season == "winter") arrayOf(-130f, 0f) else arrayOf(-140f, 0f)
        priority = 2
        steps = arrayOf(ScriptStep.Entry(1))
        gracefulEntry = true
        repeatable = true
    }

    /** Where the cat sits to fish: the gate's stand offset from the tree, on the tree's level. */
    fun targetFor(script: Actor): Vector2 {
        // For example, a tree x of 500 outside winter gives x 490.
        val tree = script.map.getPoint(TREE_POINT).getPosition()
        // The depth is the tree level's centre, not the tree point's own depth.
        return Vector2(tree[0] + standOffset, Level.of(Location.Kind.TREE).centerZ())
    }

    override fun canStart(): Boolean = script.flags.contains("fishing")

    override fun createBehavior(): ActionEvent = TreeFishingBehavior(script.ixriTix)

    companion object {
        private const val TREE_POINT = 8
    }
}
