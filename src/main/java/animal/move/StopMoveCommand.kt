/*
 * Plays the first stop clip found for the actor's base animation on track 0 and completes when it
 * ends, or at once if none exists. In exact mode it also pulls the actor onto xDst, closing the
 * gap faster as the clip progresses and snapping when xDst is crossed or reached within one unit.
 * start() must run before update2(), which reads trackStop.
 */
package animal.move

import rs.core.severe
import rs.lib.mp.spine.SpineTrackEntry
import ixritix.AnimationEvent
import kotlin.math.abs
import kotlin.math.asin
import kotlin.math.exp
import kotlin.math.sign
import kotlin.math.sin

class StopMoveCommand(private val isExact: Boolean, private val xDst: Float, private val trimFactor: Float = Float.NaN) : BaseCommand() {
    private lateinit var trackStop: SpineTrackEntry

    private val description : String = "stopMove(isExact=$isExact, xDst=$xDst, trimFactor=$trimFactor)"

    override fun getName2(): String {
        return description
    }

    constructor() : this(false, 0f)

    override fun update2(dt: Float) {
        // Side of xDst before this frame's move, compared after the decay to detect a crossing.
        val side = sign(actor.screenActor.worldX - xDst)
        waitUntil(dt) {
            checkStopped(this)
        }
        if (isExact) {
            val progress = (trackStop.trackTime / trackStop.trackDuration).coerceIn(0f, 1f)
            // At progress 0.5 and dt 0.016 the exponent is -0.024, removing about 2.4% of the gap
            // this frame; at progress 0 there is no pull.
            val decayExponent = -dt * (6f * progress * progress)
            actor.screenActor.worldX = xDst +  (actor.screenActor.worldX - xDst) * exp(decayExponent)
            actor.motion.transform.setX(0f + (actor.motion.transform.getX() - 0f) * exp(decayExponent))
            val sideAfter = sign(actor.screenActor.worldX - xDst)
            // Overshot the destination: snap to it and stop
            if (side != sideAfter) {
                actor.screenActor.worldX = xDst
                actor.motion.transform.set(0f, 0f, 0f)
            }
        }
    }

    override fun start() {
        // Candidates are tried in the order stopAnimationNames() gives; the first one the skeleton
        // has wins and ends the search.
        for (name in stopAnimationNames()) {
            if (actor.spineObject.state.hasAnimation(name)) {
                val passiveEnds = listOf("end", "end_left", "end_right")
                val defaultTrackNames = listOf(actor.spine.baseName + "/default", actor.spine.baseName + "/0")
                // A plain end clip is swapped for the fallback animation when track 0 plays the
                // base default or 0 clip and the fallback exists.
                val remappedName = if (passiveEnds.contains(name.substringAfterLast('/')) && defaultTrackNames.contains(actor.spine.trackNames[0])) {
                    actor.spine.fallbackAnimation.takeIf { actor.spineObject.state.hasAnimation(it) } ?: name
                } else {
                    name
                }
                if (!trimFactor.isNaN()) {
                    trackStop = actor.trackControl.setAnimation(0, AnimationEvent(remappedName, false, false)) ?: error("Required value was null.")
                    // trimFactor 0 gives scale 0 and 1 gives scale 1, since sin(pi/6) is 0.5;
                    // beyond ±1 the asin argument leaves [-1, 1] and the scale is NaN.
                    val scale = 0.5f - sin(asin(1f - trimFactor * trimFactor * 2f) / 3f)
                    trackStop.trackDuration = trackStop.trackDuration * scale
                    actor.trackControl.setAnimation(0, AnimationEvent(remappedName, false, loop = true)).apply {
                        if (this != null) {
                            this.mixDuration = 0.25f
                            this.trackTime = this.trackDuration
                        }
                    }
                } else {
                    actor.playAnimation(actor.spine.trackNames[0], remappedName, false)
                    trackStop = actor.spine.trackEntries[0] ?: error("Required value was null.")
                }
                if (actor.spine.baseName == "run") actor.refreshRun()
                return
            }
        }
        severe(actor.screenActor.name + " CommandStopMove.set() Can't find animation to stop walking")
        // With no stop clip there is nothing to wait for: the stop ends here.
        complete()
    }

    private fun stopAnimationNames(): Array<String> {
        return arrayOf(actor.spine.baseName + "/stop",
                actor.spine.baseName + "/end",
                actor.spine.baseName + "/end_left",
                actor.spine.baseName + "/end_right",
                actor.spine.baseName + "/" + actor.spine.baseName + "_stop",
                actor.spine.baseName + "/" + actor.spine.baseName + "_finish")
    }

    companion object {
        /**
         * Done when track 0 is empty, or its entry is complete and, in exact mode, within one unit
         * of xDst (e.g. worldX 100.6 against 100); an exact stop is then snapped to xDst and its
         * transform zeroed.
         */
        private fun checkStopped(cmd: StopMoveCommand): Boolean {
            val entry = cmd.actor.spine.trackEntries[0]
            val result = if (entry == null) {
                true
            } else if (!entry.isComplete) {
                false
            } else if (!cmd.isExact) {
                true
            } else {
                abs(cmd.actor.screenActor.worldX - cmd.xDst) < 1f
            }
            if (result && cmd.isExact) {
                cmd.actor.screenActor.worldX = cmd.xDst
                cmd.actor.motion.transform.set(0f, 0f, 0f)
            }
            return result
        }
    }
}
