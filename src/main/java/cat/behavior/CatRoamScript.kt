package cat.behavior

import animal.behavior.ChillScript
import animal.behavior.DogPose
import app.grandma.BenchActor
import animal.greeting.CatHelloAction
import animal.interaction.CatInteraction
import village.life.ActivityResult
import village.life.VillageGate
import village.location.Location
import kotlin.random.Random
import util.Angles
import chance.WeightedPicker

class CatRoamScript(cat: Cat) : CatScript(cat) {
    private var enabled = true
    private var chanceThreshold = 0.5f
    private var ended = false

    fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun onActivity(id: String): ActivityResult = ActivityResult.PASS

    private fun playInteraction() {
        playScript(CatInteraction(cat))
    }

    private fun playHello() {
        playScript(CatHelloAction(cat))
    }

    override fun onEnter() {
        // Gone off the scene at the last exit, the cat walks in again first, from the other side.
        if (!actor.isVisible) {
            actor.isVisible = true
            actor.worldX = actor.getCenterXOffViewport(Angles.opposite(facing))
            return enterScene()
        }
        // A track walk starts only when enabled and standing, on a 50% roll.
        if (enabled && cat.pose === DogPose.STAND && Random.nextFloat() < 0.5f) {
            playScript(TrackSequenceScript(ixriTix))
        }
    }

    /** The roam ends once its last action is done: the cat then walks on (walkOn). */
    private fun endRoam() {
        ended = true
    }

    /**
     * To an open gate of the cat's place, its behaviour running there; with none open, on to the
     * next place or off (chooseDestination). The roam ends when the walk has.
     */
    private fun walkOn() {
        if (world.milk.isOut()) flags.add("milk_bowl")
        if ((world.grandma.script as? BenchActor)?.isSitting() == true) flags.add("grandma_bench")
        if (events().isActive("fishing")) flags.add("fishing")
        val gate = turnGate
        if (gate != null) {
            gate.standBy(if (gate.location == Location.Kind.BACKYARD) body.worldX else map.getPoint(placeOf(gate)).x)
            startScript(ChillScript(animal, gate))
        } else {
            chooseDestination()
        }
        finish()
    }

    private fun placeOf(gate: VillageGate): Int = when (gate) {
        is MilkBowlScript -> 2
        is GrandmaBenchScript -> BenchActor.BENCH_SPOT
        else -> 8
    }

    override fun onUpdate() {
        if (ended) return walkOn()
        WeightedPicker.pick(
            arrayOf(
                0.5f to { playInteraction() },
                0.5f to { playHello() },
            ),
        )
        // Each update plays one of the two actions, then ends the roam below the 0.5 threshold, on
        // average every second update.
        if (Random.nextFloat() < chanceThreshold) {
            endRoam()
        }
    }
}
