/*
 * Runs a scene where the actor plays with the dog using a stick prop. On entry it hides the actor
 * and places the stick beside a point on the route. At stage 1 it starts the activity at once; at
 * other stages it queues the activity and a looping move. Each update checks that both actor and
 * dog are in the play activity and then pairs them through the stick behaviour; if not, it queues
 * a move, exit, wait and end.
 */
package village.grandpa

import animal.move.EndAction
import action.MoveAction
import app.village.scene.DogStickBehavior
import app.village.scene.PairBehavior
import dog.ScriptDog
import village.life.Actor
import geom.Vector2
import script.ActionEvent
import ixritix.IxriTix
import wait.Wait

class GrandpaDogPlay(actor: IxriTix) : GrandpaBaseScene("grandpa_play_dog", actor) {
    companion object {
        val animIndex = 1

        private val stickOffset = Vector2(-55f, 2f)

        private fun stopPlaying(scene: GrandpaDogPlay, it: ActionEvent) {
            scene.actor.resetPendingActivity()
        }

        private fun doNothing(it: IxriTix) {
        }

        private fun playWithScript(scene: GrandpaDogPlay, it: ActionEvent) {
            // Unchecked cast that throws ClassCastException if the dog's current script is not a
            // ScriptDog.
            val dogScene = (scene.scriptHolder.currentScript as ScriptDog)
            scene.addBehaviour(DogStickBehavior(scene, dogScene, PairBehavior.StartMode.BOTH))
        }
    }

    private val tree = village.tree
    /**
     * The second coordinate lands at tree height plus 1 once added to the route point. For
     * example, a route value of 10 and a tree height of 40 give an offset of 31 and a sum of 41.
     */
    private val startPosition =
        Vector2(0f, tree.height - route[animIndex].position().values[1] + 1)
    private val startFrame = 1

    lateinit var stick: IxriTix

    val scriptHolder get() = village.dog

    override fun isBaseAnimAllowed(baseAnim: String): Boolean {
        return super.isBaseAnimAllowed(baseAnim)
    }

    override fun onExit() {
        actor.clearActivity()
    }

    override fun onEnter() {
        actor.setVisible(false)
        // checkNotNull throws IllegalStateException if attachProp returns null.
        stick = checkNotNull(attachProp("stick", "animation", 1f) { stick ->
            doNothing(stick)
        })
        stick.setWorldPositionXZ(route[animIndex].position().add(startPosition).add(stickOffset))
        stick.setVisible(true)

        resetActions()
        if (checkStage(1)) {
            resetActions()
            actor.setWorldPositionXZ(route[animIndex].position().add(startPosition))
            setSubState(startFrame)
            actor.setActivity("play_dog_grandpa")
        } else {
            actor.setPendingActivity("play_dog_grandpa")
            addPlayBehavior()
        }
    }

    override fun onUpdate() {
        if (actor.isActivity("play_dog_grandpa") && scriptHolder.isActivity("play_dog_grandpa")) {
            // If the dog is already running this same play script, only idle. Otherwise attach the
            // stick behaviour to the dog script, or wait for a script event to do so.
            if ((scriptHolder.currentScript as? Actor)?.id == "play_dog_grandpa") {
                addAnimation("idle/45")
            } else {
                val runningActor = scriptHolder.currentScript as? ScriptDog
                if (runningActor != null) {
                    addBehaviour(DogStickBehavior(this, runningActor, PairBehavior.StartMode.BOTH))
                    runningActor.start()
                } else {
                    setScriptListener { playWithScript(this, it) }
                }
            }
        } else {
            addAnimation("idle/45")
            addAction(MoveAction(2))
            addAction(ExitCommand())
            addAction(Wait.Builder())
            addAction(EndAction())
        }
    }

    private fun addPlayBehavior() {
        setSubState(startFrame)

        // Looping move at route entry 1. The listener clears the pending activity set in onEnter
        // when a script event fires.
        addAction(
            MoveAction(animIndex, startPosition).apply {
                isLoop = true
                isReverse = true
            }
        )
        setScriptListener { stopPlaying(this, it) }
    }
}
