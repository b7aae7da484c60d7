/*
 * Tree gate for shaking the tree that runs TreeShakeBehavior. canStart always passes, so the
 * tree_shake flag, the 50% roll and canEnter in CatScript.createGate decide whether it is used. It
 * stands within -132 to -10.
 */
package cat.behavior

import animal.behavior.AnimalGate
import script.ActionEvent
import village.life.ScriptStep
import village.location.Location

class TreeShakeScript(script: CatScript) : AnimalGate(script, Location.Kind.TREE) {
    init {
        duration = 8
        standOffset = -1f
        range = arrayOf(-132f, -10f)
        steps = arrayOf(ScriptStep.Entry(1, 2), ScriptStep.Entry(2, 1))
        gracefulEntry = true
        repeatable = true
    }

    override fun canStart(): Boolean = true

    override fun createBehavior(): ActionEvent = TreeShakeBehavior(script.ixriTix)
}
