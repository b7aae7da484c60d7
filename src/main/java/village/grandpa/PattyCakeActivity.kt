/*
 * Drives grandpa's half of a patty-cake game played together with grandma. On entry it asks
 * grandma, once she is loaded, to run a fresh GrandmaPattyCake sub-script. At stage 1 it places
 * grandpa straight at the meeting spot and sets the activity. At other stages it marks the
 * activity pending and plays an intro walk, whose event applies it. Each idle pass then either
 * leaves, waits for grandma, or hands both characters to PattyCakeBehavior.
 */
package village.grandpa

import animal.move.FinishAction
import animal.move.MoveAction
import animal.move.StopAction
import app.grandma.Grandma
import app.grandma.GrandmaPattyCake
import app.village.scene.PairBehavior
import app.village.scene.PattyCakeBehavior
import script.ActionEvent
import mathutil.ScaleUtil
import util.RandomUtil
import rs.core.severe
import scenebase.SceneActions
import ixritix.IxriTix
import geom.Vector2

class PattyCakeActivity(actor: IxriTix) : GrandpaBaseScene("grandpa_patty_cake", actor) {
    var scratchRequested = false

    private val offset = Vector2(0f, 50f)
    private var meetPoint = 0
    private val standDirection = 2

    override fun canPlayAnimation(baseAnim: String): Boolean {
        // Any base animation whose name starts with "patty_cake" is refused, with case counted;
        // every other name goes to the base class.
        if (baseAnim.startsWith("patty_cake", false)) return false
        return super.canPlayAnimation(baseAnim)
    }

    override val stepScale: Float
        get() = ScaleUtil.scale()

    override fun onEnter() {
        val grandma = this.village.grandma
        grandma.runWhenLoaded { startScriptActivity(it) }
        if (isStage(1)) {
            resetActions()
            setPose(this.standDirection)
            // Grid point 0 plus (0, 50), the same target the intro MoveAction in setupIntro walks
            // to.
            val position = grid.getPoint(this.meetPoint).getPosition().plus(this.offset)
            this.mainActor.worldPositionXZ = position
            grandpa.setActivity("patty_cake")
            return
        }
        grandpa.setPendingActivity("patty_cake")
        setupIntro()
    }

    override fun onIdle() {
        val grandma = this.village.grandma
        // If either character has left patty_cake, grandpa walks to grid point 2, stops, resets
        // and finishes. A random joy mini-scene plays first when scratchRequested is set.
        if (!grandpa.isActivity("patty_cake") || !grandma.isActivity("patty_cake")) {
            if (scratchRequested) {
                val anim = RandomUtil.pick(animationVariants)
                playMiniScene(anim)
            }
            addAction(MoveAction(2))
            addAction(StopAction())
            addAction(SceneActions.ResetAction())
            addAction(FinishAction())
            return
        }
        // Grandma has not picked up the patty cake yet
        if (grandma.pendingActivity == "patty_cake") {
            playMiniScene("mini_scene/scratch_head")
            return
        }
        // This only logs; it does not return, so the event handler below is still registered.
        if (grandma.script !is GrandmaPattyCake) {
            severe(
                "not a patty cake, grandma.activity=${grandma.currentActivity}, grandma.pendingActivity=${grandma.pendingActivity}"
            )
        }
        onEvent { runPattyCakeScript(grandma, it) }
    }

    private fun setupIntro() {
        setSubState(1)
        // Grid point 0 offset by (0, 50), matching meetPoint plus offset in the stage 1 branch.
        val moveAction = MoveAction(0, Vector2(0f, 50f), true)
        moveAction.stopOnArrival = true
        moveAction.speedLevel = 2
        moveAction.mirrored = true
        moveAction.locked = true
        addAction(moveAction)
        // Applies the activity left pending in onEnter once the intro's event arrives.
        onEvent { onPattyCakeDone(it) }
    }

    private fun onPattyCakeDone(event: ActionEvent) {
        grandpa.applyPendingActivity()
    }

    private fun startScriptActivity(spineObject: IxriTix) {
        val grandma = this.village.grandma
        // A new GrandmaPattyCake is built on each call and bound to this scene before grandma runs
        // it.
        val grandmaPattyCake = GrandmaPattyCake(this.village.grandma)
        grandmaPattyCake.setScene(scene)
        grandma.runSubScript(grandmaPattyCake)
    }

    private fun runPattyCakeScript(grandma: Grandma, event: ActionEvent) {
        val script = grandma.script as GrandmaPattyCake
        // BOTH is passed, so the shared behaviour starts both characters together.
        runActivity(PattyCakeBehavior(this, script, PairBehavior.StartMode.BOTH))
    }

    companion object {
        private val animationVariants = arrayOf(
            "joy/joy",
            "joy/joy2",
            "joy/joy3"
        )
    }
}
