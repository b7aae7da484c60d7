/*
 * Bench gate that brings the cat to the milk bowl and runs DrinkMilkScript. It opens only when the
 * shared milk is ready and not busy. It stands at the same depth offset the drinking script uses,
 * loops, and can repeat.
 */
package cat.behavior

import animal.behavior.AnimalGate
import script.ActionEvent
import village.life.MilkState
import village.life.ScriptStep
import village.location.Location

class MilkBowlScript(script: CatScript) : AnimalGate(script, Location.Kind.BENCH) {
    private val milk: MilkState
        get() = script.world.milk

    init {
        duration = 2
        standOffset = MilkState.zOffset()
        range = arrayOf(2f, 78f)
        steps = arrayOf(ScriptStep.Entry(1), ScriptStep.Entry(2), ScriptStep.Entry(3, 2))
        gracefulEntry = true
        repeatable = true
        looping = true
    }

    override fun canStart(): Boolean = milk.isReady && !milk.isBusy()

    override fun createBehavior(): ActionEvent = DrinkMilkScript(script.ixriTix)
}
