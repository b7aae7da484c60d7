package dog

import animal.behavior.DogPose
import animal.move.BaseCommand
import animal.move.DelayAction
import animal.move.PlaySpineAction
import color.createColorTransform
import placement.TargetKind

/** The dog's side of a scene, lying or playing with a villager. */
typealias LieScene = DogScript

/** The dog's scene script as grandpa's scenes look it up. */
typealias ScriptDog = DogScript

/**
 * The dog's part in a scene with grandpa: it walks to its place and stays there while the play
 * activity lasts, so a pair behaviour can drive it; then it finishes and its callback runs.
 */
class DogScript(private val dogBody: Dog) : DogBehaviour(dogBody) {
    private var onFinished: DogScriptCallback? = null

    /** The dog's script itself, as the pair behaviours address it. */
    val dog: DogScript
        get() = this

    fun setOnFinished(callback: DogScriptCallback) {
        onFinished = callback
    }

    /** Brings the dog into the scene and walks it to its target place. */
    fun enterScene() {
        spawn()
        val spot = getSpots().getSpot(if (dogBody.targetKind == TargetKind.Category.TREE) 8 else 5)
        addCommand(WalkToAction(spot.x + 120f, spot.z + 10f))
    }

    /** Shows the sausage in the dog's mouth, or hides it. */
    fun setHoldingSausage(value: Boolean) {
        spineObject.setSlotColorTransform("Dog_profile-sausage_1", createColorTransform(if (value) 1f else 0f))
    }

    fun clearActivity() {
        dogBody.clearActivity()
    }

    fun setPose(pose: DogPose) {
        addCommand(DogChangePoseAction(pose))
    }

    /** Changes the pose to lying (on the paws when onPaws) before the commands that follow. */
    inner class LieDown(private val onPaws: Boolean) : BaseCommand() {
        override fun getName2(): String = "lieDown($onPaws)"

        override fun start() {
            getCommands().insert(0, listOf(DogChangePoseAction(if (onPaws) DogPose.LIE_ON_PAWS else DogPose.LIE)))
            complete()
        }
    }

    inner class PlayAnimation(name: String) : PlaySpineAction(name)

    /** Grandpa's play scene is waiting for the dog or going on. */
    private fun isPlaying(): Boolean = village.grandpa.isActivity(PLAY)

    override fun onIdle() {
        // While the play lasts the dog waits for its partner's next step.
        if (isPlaying()) addCommand(DelayAction(100))
    }

    override fun onLeave() {
        onFinished?.onFinished()
    }

    companion object {
        private const val PLAY = "play_dog_grandpa"
    }
}

/** Runs when the dog's scene script ends: the dog drops the play activity. */
class DogScriptCallback(private val script: DogScript) {
    fun onFinished() {
        script.clearActivity()
    }
}
