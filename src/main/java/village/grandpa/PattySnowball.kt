/*
 * Runs Grandpa's snowball scene together with grandma. onStart always gives grandma a
 * GrandmaSnowball script aimed at the dog target. When activity 1 is running, it then places
 * Grandpa at the throw point at once; otherwise it marks the activity pending and queues the walk
 * there. decide adds the throw script, plays a head scratch, or queues a walk home that ends the
 * scene.
 */
package village.grandpa

import ixritix.IxriTix
import animal.move.EndAction
import animal.move.GoToAction
import animal.move.IdleAction
import app.grandma.Grandma
import app.grandma.GrandmaSnowball
import app.village.scene.PairBehavior
import app.village.scene.SnowballThrowScript
import geom.Vector2
import script.ActionEvent

/**
 * Snowball scene of Grandpa together with grandma.
 * If grandma is already busy with the snowball activity, Grandpa scratches his head.
 */
class PattySnowball(actor: IxriTix) : GrandpaBaseScene("grandpa_patty_snowball", actor) {
    private val throwSpot = 23
    /**
     * The throw point is spot 23 shifted by (0, 50), facing direction 1; onStart's direct
     * placement and queueThrow's walk use the same values.
     */
    private val throwOffset = Vector2(0f, 50f)
    private val throwDirection = 1

    /**
     * Walks via spot 9 to the throw point, arriving in throwDirection, stopping at the end and
     * flipped.
     */
    private fun queueThrow() {
        beginSequence(2)
        addCommand(GoToAction(9))
        val action = GoToAction(
            throwSpot,
            Vector2(throwOffset.toFloats()[0], throwOffset.toFloats()[1]),
            true
        )
        action.setArrivalDirection(throwDirection)
        action.setStopAtEnd(true)
        action.setFlip(true)
        addCommand(action)
        setOnComplete { finishSnowball(it as ActionEvent) }
    }

    private fun finishSnowball(e: ActionEvent) {
        ixriTix().applyPendingActivity()
    }

    private fun throwSnowball(grandma: Grandma, script: ActionEvent?, e: ActionEvent) {
        // Fails with a cast error unless grandma's script is a GrandmaSnowball;
        // PairBehavior.StartMode.BOTH is passed, so both sides start together.
        val grandmaScript = script as GrandmaSnowball
        val behaviorScript = SnowballThrowScript(this, grandmaScript, PairBehavior.StartMode.BOTH)
        addScript(behaviorScript)
    }

    override fun isIdleBlocked(baseAnim: String): Boolean {
        // Animations starting with play_snowballs are never idle-blocked; any other animation
        // defers to the base rule.
        val playSnowballs = baseAnim.startsWith("play_snowballs")
        return !playSnowballs && super.isIdleBlocked(baseAnim)
    }

    override fun onStart() {
        val grandma = scene().grandma()
        val startScript = GrandmaSnowball(scene().grandma())
        startScript.setTarget(getDogTarget())
        grandma.runSubScript(startScript)
        if (isActivityRunning(1)) {
            clearActivity()
            setFacing(throwDirection)
            val position = pathFactory().getPoint(throwSpot).getPosition().plus(throwOffset)
            actor().setWorldPositionXZ(position)
            ixriTix().setActivity("snowball")
            return
        }
        // The activity stays pending until the queued walk completes, and then finishSnowball
        // makes it active.
        ixriTix().setPendingActivity("snowball")
        queueThrow()
    }

    override fun decide() {
        val grandma = scene().grandma()
        if (ixriTix().isActivity("snowball") && grandma.isActivity("snowball")) {
            // With both in the snowball activity, a grandma activity of exactly "snowball" gives
            // only the head scratch; otherwise throwSnowball is set as the completion handler.
            if (grandma.activity == "snowball") {
                playMiniScene("mini_scene/scratch_head")
                return
            }
            setOnComplete { throwSnowball(grandma, grandma.script, it as ActionEvent) }
            return
        }
        // Otherwise Grandpa walks via spot 9 to spot 2, idles and ends the scene.
        addCommand(GoToAction(9))
        addCommand(GoToAction(2))
        addCommand(IdleAction())
        addCommand(Pause())
        addCommand(EndAction())
    }

    companion object {
    }
}
