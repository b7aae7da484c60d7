/*
 * Base script for the cat. It tunes crossfade times between walk, run, idle and scene clips, eases
 * the actor's depth toward a target while a fade timer runs, and picks the gate the cat takes at
 * its current level. createGate dispatches on the level: the bench tries milk and grandma gates,
 * the tree tries fishing and then a random shake, and the backyard rolls a backyard gate; any
 * other level yields null. These choices read the string flags the script has gathered, along with
 * the shared world milk and village state. While isWaiting is set, idle is skipped until resume()
 * clears it.
 */
package cat.behavior

import animal.behavior.AnimalScript
import ixritix.IxriTix
import village.life.BackyardGate
import village.life.VillageGate
import village.location.Location
import util.Angles
import names.AnimationNames
import kotlin.math.exp
import kotlin.random.Random
import util.Settings
import time.Time

abstract class CatScript(actor: IxriTix) : AnimalScript("cat", actor) {
    companion object {
        val lieRestIdleAnimations = AnimationNames.range("lie/rest/idle_", 4, 1)
        val sitIdleAnimations = AnimationNames.range("sit/idle_", 5, 1)
        private val sitTracksPath = "sit/tracks"
        private val sitTracksHeadPath = "$sitTracksPath/head"
        private val sitTracksTailPath = "$sitTracksPath/tail"
    }

    /**
     * Seconds of fade still to run; updateFade only moves worldZ while this is above zero, easing
     * toward fadeTargetZ.
     */
    private var fadeTimeRemaining = 0f
    /** A waiting script holds its next steps until resume(). */
    var isWaiting = false

    fun resume() {
        isWaiting = false
    }
    private var fadeTargetZ = 0f

    val cat: Cat
        get() = actor as Cat

    init {
        // Random.nextFloat() is in [0, 1), so each cat gets its own animation speed scale in [0.9,
        // 1.1).
        ixriTix.speedScale = 0.9f + Random.nextFloat() * 0.2f
        timer.delay = 2f
    }

    /**
     * Checks run in order and the first match wins. Turning mid-walk or mid-run blends in 0.1 s,
     * and starting or stopping a walk takes 0.25 to 0.4 s. The two scene end clips cut with no
     * blend, and every other pair uses the base time.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur == "walk/0" && next == "walk/turn") {
            return 0.1f
        } else if (cur == "run/0" && next == "run/turn") {
            return 0.1f
        } else if (cur.startsWith("idle/") && next == "walk/start") {
            return 0.3f
        } else if (cur == "walk/stop" && next.startsWith("idle/")) {
            return 0.4f
        } else if (cur == "walk/0" && next.startsWith("idle/")) {
            return 0.25f
        } else if (cur.startsWith("idle/") && next == "walk/0") {
            return 0.25f
        } else if (cur == "scene/grandma_pet/end") {
            return 0f
        } else if (cur == "scene/fisher/fishing_busted") {
            return 0f
        }
        return super.getTransitionTime(cur, next)
    }

    override fun idle() {
        // Returning before super.idle() means no idle clip is started, so whatever is playing
        // stays until resume().
        if (isWaiting) return
        super.idle()
    }

    override fun onFrame() {
        super.onFrame()
        skeleton.onPostUpdate.removeAll()
    }

    override fun updateFade(dt: Long) {
        super.updateFade(dt)
        // dt arrives in milliseconds, so 16 gives 0.016 s.
        val elapsed = dt * 0.001f
        // Each step keeps exp(-2 × elapsed) of the gap to fadeTargetZ. At 0.016 s that is about
        // 0.968, so a 100-unit gap becomes about 96.8.
        if (fadeTimeRemaining > 0f) {
            fadeTimeRemaining -= elapsed
            // Ease worldZ exponentially toward the target
            actor.worldZ = fadeTargetZ + (actor.worldZ - fadeTargetZ) * exp(-elapsed * 2f)
        }
    }

    /**
     * Move speed comes from Settings.speedScale(), not from the per-cat animation speedScale set
     * in init.
     */
    override fun getMoveSpeed(): Float = Settings.speedScale()

    override fun createGate(): VillageGate? {
        if (level === Location.Kind.BENCH) {
            return createBenchBehavior()
        }
        // At the tree, fishing wins whenever it is available. Otherwise a shake needs the
        // tree_shake flag absent, a 50% roll and canEnter to pass.
        if (level === Location.Kind.TREE) {
            val fishing = TreeFishingScript(this)
            if (fishing.isAvailable) {
                return fishing
            }
            val treeShake = TreeShakeScript(this)
            if (!flags.contains("tree_shake") && Random.nextFloat() < 0.5f && treeShake.canEnter(this)) {
                return treeShake
            }
        }
        if (level === Location.Kind.BACKYARD) {
            return createBackyardBehavior()
        }
        return null
    }

    /**
     * Duration is 11 for direction 1 and 15 otherwise. Distance is dirOffset(direction) × (30 +
     * width), so a width of 50 gives dirOffset × 80. The gate is returned only if canEnter passes
     * and then a 20% roll.
     */
    private fun createBackyardBehavior(): VillageGate? {
        val event = BackyardGate(this).apply {
            location = Location.Kind.BACKYARD
            duration = if (this@CatScript.direction == 1) 11 else 15
            distance = Angles.dirOffset(this@CatScript.direction) * (30 + this@CatScript.actor.width)
        }
        if (event.canEnter(this) && Random.nextFloat() < 0.2f) {
            return event
        }
        return null
    }

    /**
     * The checks run in priority order. First, drink when the milk_bowl flag is set, milk is
     * present and the gate is available. Next, sit with grandma when flagged and Time.now() minus
     * lastBenchTime exceeds Random.nextInt(10, 100) × 1000 (a roll of 40 needs more than 40000),
     * or in fast mode. Last, go to an empty bowl once lastMilkTime is older than a roll of 30 to
     * 59 × 1000.
     */
    private fun createBenchBehavior(): VillageGate? {
        val milk = world.milk
        if (flags.contains("milk_bowl") && milk.hasMilk()) {
            val milkBowl = MilkBowlScript(this)
            if (milkBowl.isAvailable) {
                return milkBowl
            }
        }
        if (flags.contains("grandma_bench") &&
            (Time.now() - world.villageState.lastBenchTime > Random.nextInt(10, 100).toLong() * 1000L ||
                Settings.fastMode)
        ) {
            return GrandmaBenchScript(this)
        }
        if (flags.contains("milk_bowl") && !milk.hasMilk() &&
            Time.now() - world.villageState.lastMilkTime > Random.nextInt(30, 60).toLong() * 1000L
        ) {
            return MilkBowlScript(this)
        }
        return null
    }
}
