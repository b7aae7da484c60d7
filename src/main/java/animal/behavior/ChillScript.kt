package animal.behavior

import animal.move.BaseCommand
import animal.move.GoTargetAction
import actor.ActorGate
import actor.Gate
import actor.Verdict
import ixritix.IxriTix
import script.ActionEvent
import kotlin.math.abs
import kotlin.math.max
import kotlin.random.Random

/**
 * Walks to the target gate, either directly or in random intermediate steps.
 */
class ChillScript(animal: Animal, private val target: Gate) : AnimalScript("chill", animal) {
    private var started = true
    private var startX = Float.NaN
    private var startZ = Float.NaN
    private var speed = .1f

    private enum class Phase {
        CHILL, TARGET
    }

    private var phase: Phase? = null

    override fun checkActivity(activity: String) = Verdict.PASS

    override fun onStart() {
        motion.setInertia(IxriTix.InertiaMode.NO_INERTIA)
        // Records the start point for interpolating Z along the chill steps.
        startX = body.worldX
        startZ = body.worldZ

        setPose(DogPose.STAND)
    }

    private fun moveChill(stepDistanceX: Float) {
        phase = Phase.CHILL
        val targetX = body.worldX + Math.signum(target.x - body.worldX) * stepDistanceX
        val targetZ = getChillZ(targetX)

        val script = GoTargetAction(animal, Gate(targetX, targetZ).also { g ->
            g.isInPlace = true
            g.isWalkAfterRun = true
        })
        startScript(script)
    }

    private fun moveToTarget() {
        phase = Phase.TARGET
        startScript(GoTargetAction(animal, target))
    }

    override fun updateMovement() {
        // The target has been reached: the gate's script runs there, then the script ends.
        if (phase == Phase.TARGET) {
            phase = null
            (target as? ActorGate)?.let { gate ->
                val script = gate.createScript()
                startScript(script)
                if (gate.duration > 0) addCommand(StayAction(gate, script))
            }
            finish()
            return
        }
        if (phase == Phase.CHILL) {
            phase = null
            // After each chill step, a pending animal script takes over.
            val script = animal.nextScript()
            if (script != null) {
                startScript(script)
                setPose(DogPose.STAND)
                return
            }
        }

        val w = body.worldX
        if (abs(target.x - w) > 250) {
            if (speed != 0f) {
                // At speed 0.1, dist = 2000, so steps fall between 50 and 2000. A step is taken
                // only while it is shorter than the gap, and only when the gap is over 250.
                val dist = if (speed > .01) 200 / speed else 1000f
                val maxDist = max(0f, dist - 50f)
                val distX = 50f + Random.nextFloat() * maxDist
                if (distX < abs(target.x - w)) {
                    moveChill(distX)
                    return
                }
            }
        }
        moveToTarget()
    }

    private fun getChillZ(x: Float): Float {
        if (startZ == target.z) return startZ

        // y = y0 + (x - x0) * (y1 - y0) / (x1 - x0)
        return startZ + (x - startX) * (target.z - startZ) / (target.x - startX)
    }

    /**
     * The stay at a gate: the gate's script is ended after the gate's duration (s); a looping
     * gate's script loops on while it has work, and only its idling (idle/0) counts.
     */
    private inner class StayAction(private val gate: ActorGate, private val script: ActionEvent) : BaseCommand() {
        private var elapsed = 0f

        override fun getName2() = "stay(${gate.duration})"

        override fun update2(dt: Float) {
            if (!gate.looping || spine.trackNames[0] == "idle/0") elapsed += dt
            if (elapsed >= gate.duration || !script.isRunning) {
                script.cancel()
                complete()
            }
        }
    }
}
