/*
 * Bench gate that sends the cat to sit with grandma, open only while the script holds the
 * grandma_bench flag. It runs GrandmaBenchBehavior on the cat's actor, standing 40 units off
 * within a 0 to 97.5 range, at priority 1, and can repeat.
 */
package cat.behavior

import animal.behavior.AnimalGate
import script.ActionEvent
import village.life.ScriptStep
import village.location.Location

class GrandmaBenchScript(script: CatScript) : AnimalGate(script, Location.Kind.BENCH) {
    init {
        duration = 34
        standOffset = 40f
        range = arrayOf(0f, 97.5f)
        priority = 1
        steps = arrayOf(ScriptStep.Entry(1), ScriptStep.Entry(3))
        gracefulEntry = true
        repeatable = true
    }

    override fun canStart(): Boolean = script.flags.contains("grandma_bench")

    override fun createBehavior(): ActionEvent = GrandmaBenchBehavior(script.ixriTix)
}
