/*
 * Runs the cat's drinking at the bowl. Entering marks the shared milk occupied and sets the cat to
 * bowl depth. Each update picks a random drinking loop that drains the milk amount as it plays,
 * and exiting frees the bowl and stamps lastMilkTime, which CatScript's bench choice reads. With
 * no milk, the cat plays start, end and a look clip, then idles. Fast mode empties the bowl at
 * once.
 */
package cat.behavior

import animal.move.IdleAction
import animal.move.PlaySpineAction
import ixritix.IxriTix
import names.AnimationNames
import kotlin.random.Random
import util.Settings
import time.Time
import village.life.MilkState

class DrinkMilkScript(actor: IxriTix) : CatScript(actor) {
    inner class DrinkLoopActivity(name: String, private val looping: Boolean) :
        PlaySpineAction(name) {
        override fun update2(dt: Float) {
            super.update2(dt)
            // Only looping variants drain milk; the clip at index 1 is built with looping false.
            if (looping) {
                val entry = checkNotNull(actor.ixriTix.trackEntries[0])
                // Milk drained in proportion to the part of the loop played this step
                val drunk = duration * dt / entry.trackDuration
                // The share of the clip played is scaled down by milkLimit: drunk 0.5 lowers
                // amount by 0.05 when milkLimit is 10.
                milkState.amount -= drunk / milkLimit
            }
        }
    }

    companion object {
        private val drinkAnimations = AnimationNames.range("scene/drink_milk/loop", 3, 1)
    }

    private val milkState: MilkState
        get() = world.milk
    private val milkLimit = 10

    /**
     * Exit resets depth to map point 2 plus the milk offset, matching onEnter, then frees the bowl
     * for the next drinker.
     */
    override fun onExit() {
        actor.worldZ = map.getPoint(2).position.toArray()[1] + MilkState.zOffset()
        world.milk.setOccupied(false)
        world.villageState.lastMilkTime = Time.now()
    }

    override fun onEnter() {
        // Entering while the bowl is busy throws IllegalStateException, so MilkBowlScript.canStart
        // must have checked isBusy.
        check(!milkState.isBusy()) { "Check failed." }
        milkState.setOccupied(true)
        actor.worldZ = map.getPoint(2).position.toArray()[1] + MilkState.zOffset()
        // Clears the tracks so the drinking clips start from an empty state.
        skeleton.state.setEmptyAnimations(0f)
        if (!milkState.hasMilk()) {
            playAnimation("scene/drink_milk/start")
            playAnimation("scene/drink_milk/end")
            val animation = if (Random.nextFloat() < 0.5f) {
                "walk/tracks/look_face"
            } else {
                "walk/tracks/look_around"
            }
            playAnimation(animation)
        } else {
            playAnimation("scene/drink_milk/start")
        }
    }

    override fun onUpdate() {
        if (!milkState.hasMilk()) {
            playAction(IdleAction())
            return
        }
        if (Settings.fastMode) {
            milkState.amount = 0f
        }
        // When the amount reaches zero, including after fast mode, the cat plays the end clip and
        // idles.
        if (milkState.amount <= 0f) {
            playAnimation("scene/drink_milk/end")
            playAction(IdleAction())
            return
        }
        val animations = drinkAnimations
        val animationIndex = Random.nextInt(animations.size)
        playAction(DrinkLoopActivity(animations[animationIndex], animationIndex != 1))
    }
}
