package cat.behavior

import animal.behavior.DogPose
import animal.greeting.CatHelloAction
import animal.interaction.CatInteraction
import village.life.ActivityResult
import kotlin.random.Random
import chance.WeightedPicker

class CatRoamScript(cat: Cat) : CatScript(cat) {
    private var enabled = true
    private var chanceThreshold = 0.5f

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun onActivity(id: String): ActivityResult = ActivityResult.PASS

    private fun playFirstAction() {
        playScript(CatInteraction(cat))
    }

    private fun playSecondAction() {
        playScript(CatHelloAction(cat))
    }

    override fun onEnter() {
        // A track walk starts only when enabled and standing, on a 50% roll.
        if (enabled && cat.pose === DogPose.STAND && Random.nextFloat() < 0.5f) {
            playScript(TrackSequenceScript(ixriTix))
        }
    }

    override fun onUpdate() {
        WeightedPicker.pick(
            arrayOf(
                0.5f to { playFirstAction() },
                0.5f to { playSecondAction() },
            ),
        )
        // Each update plays one of the two actions, then ends the roam below the 0.5 threshold, on
        // average every second update.
        if (Random.nextFloat() < chanceThreshold) {
            finish()
        }
    }
}
