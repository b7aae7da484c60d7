package village.grandpa

import action.ClearAction
import action.IdleAction
import action.MoveAction
import app.village.scene.DogStickBehavior
import app.village.scene.PairBehavior
import dog.ScriptDog
import math.Vector2
import script.ActionEvent
import ixritix.IxriTix
import style.Style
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
            // The cast throws unless the current script is a ScriptDog.
            val dogScene = (scene.scriptHolder.currentScript as ScriptDog)
            scene.addBehaviour(DogStickBehavior(scene, dogScene, PairBehavior.StartMode.BOTH))
        }
    }

    private val treeStyle = styles.getStyle(Style.Kind.TREE)
    private val startPosition =
        Vector2(0f, treeStyle.height - sceneMap[animIndex].data.values[1] + 1)
    private val startFrame = 1

    lateinit var stick: IxriTix

    val scriptHolder get() = gameScene.scriptHolder

    override fun isBaseAnimAllowed(baseAnim: String): Boolean {
        return super.isBaseAnimAllowed(baseAnim)
    }

    override fun onExit() {
        actor.clearActivity()
    }

    override fun onEnter() {
        actor.setVisible(false)
        stick = gameScene.actors.waitForActor { stick ->
            doNothing(stick)
        }
        // The stick shares the actor's base position, shifted by stickOffset.
        stick.setWorldPositionXZ(sceneMap[animIndex].data.add(startPosition).add(stickOffset))
        stick.setVisible(true)

        gameScene.actors.reset()
        // Stage 1 starts the activity at once from startFrame; any other stage only queues it as
        // pending and loops a move until a script event clears the pending activity.
        if (checkStage(1)) {
            resetProgress()
            actor.setWorldPositionXZ(sceneMap[animIndex].data.add(startPosition))
            setFrame(startFrame)
            actor.setActivity("play_dog_grandpa")
        } else {
            actor.setPendingActivity("play_dog_grandpa")
            addPlayBehavior()
        }
    }

    override fun onUpdate() {
        // Needs both the actor's activity and the named script; otherwise it idles and queues
        // move, idle, wait, clear in that order.
        if (actor.isActivity("play_dog_grandpa") && scriptHolder.isActive("play_dog_grandpa")) {
            if (scriptHolder.currentName == "play_dog_grandpa") {
                playAnimation("idle/45")
            } else {
                val runningActor = scriptHolder.currentActor
                if (runningActor != null) {
                    startAction(ActionEvent.Started(runningActor))
                    runningActor.play()
                } else {
                    setScriptListener { playWithScript(this, it) }
                }
            }
        } else {
            playAnimation("idle/45")
            addAction(MoveAction(2))
            addAction(IdleAction())
            addAction(Wait.Builder())
            addAction(ClearAction())
        }
    }

    private fun addPlayBehavior() {
        setLayer(startFrame)

        addAction(
            MoveAction(animIndex, startPosition).apply {
                // Looping with reverse makes the move run back and forth.
                isLoop = true
                isReverse = true
            }
        )
        setScriptListener { stopPlaying(this, it) }
    }
}
