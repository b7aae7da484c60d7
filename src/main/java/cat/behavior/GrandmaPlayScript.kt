package cat.behavior

import animal.behavior.AnimalGate
import animal.behavior.DogPose
import script.ActionEvent
import animal.interaction.CatInteraction
import app.grandma.Grandma
import app.grandma.GrandmaPlayCat
import village.location.Location

/**
 * Tree gate that lets the cat join grandma's play. It opens only when grandma runs the
 * play_cat_grandma activity and the cat's pending activity is the same. Its inner script marks the
 * cat with that activity and sits it if grandma is already playing. Each update finishes and
 * clears the activity once grandma stops, and it switches to a CatInteraction while grandma has no
 * script.
 */
class GrandmaPlayScript(script: CatScript) : AnimalGate(script, Location.Kind.TREE) {
    val grandma: Grandma
        get() = script.world.grandma

    override fun canStart(): Boolean =
        grandma.isActivity("play_cat_grandma") &&
            actor.pendingActivity == "play_cat_grandma"

    override fun createBehavior(): ActionEvent = GrandmaPlayCatScript()

    init {
        // Spawns at the x of grandma's tree spot on the map, at the cat's track distance for this
        // location id.
        spawnX = script.map.getPoint(GrandmaPlayCat.getTreeSpot()).position.toArray()[0]
        spawnDistance = script.tracks[locationId].toFloat()
        range = arrayOf(-100f, 0f)
        priority = 2
        gracefulEntry = true
        repeatable = true
    }

    private inner class GrandmaPlayCatScript : CatScript(script.ixriTix) {
        override fun onEnter() {
            ixriTix.activity = "play_cat_grandma"
            if (grandma.activity == "play_cat_grandma") {
                setPose(DogPose.SIT)
            }
        }

        override fun onUpdate() {
            if (!grandma.isActivity("play_cat_grandma")) {
                ixriTix.clearActivity()
                finish()
                return
            }
            // With grandma still in the activity but running no script, the cat hands over to an
            // interaction instead.
            if (grandma.script == null) {
                switchToScript(CatInteraction(cat))
            }
        }
    }
}
