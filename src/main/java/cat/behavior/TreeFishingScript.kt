package cat.behavior

import animal.behavior.AnimalGate
import animal.event.ActionEvent
import village.life.ScriptStep
import village.location.Location

class TreeFishingScript(script: CatScript) : AnimalGate(script, Location.Kind.TREE) {
    init {
        val season = script.screen.context.world.weather.season
        duration = 18
        // Only the exact season string "winter" changes both the stand offset and the entry range;
        // every other season gets the default pair.
        standOffset = if (season == "winter") -42f else -10f
        range = if (season == "winter") arrayOf(-130f, 0f) else arrayOf(-140f, 0f)
        priority = 2
        steps = arrayOf(ScriptStep.Entry(1))
        gracefulEntry = true
        repeatable = true
    }

    override fun canStart(): Boolean = script.flags.contains("fishing")

    override fun createBehavior(): ActionEvent = TreeFishingBehavior(script.ixriTix)
}
