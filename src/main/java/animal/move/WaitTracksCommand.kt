/*
 * Waits, while the actor keeps moving at the spine's speed along its facing, until every listed
 * track is empty, complete or without an animation, and optionally until track 0 finishes its
 * current cycle. With stopNow the tracks fade out at start; otherwise they are cleared when the
 * wait ends.
 */
package animal.move

class WaitTracksCommand(
    private val tracks: Array<Int>,
    private val stopNow: Boolean
) : BaseCommand() {
    private var waitCycle = false
    private var waitHalfCycle = false
    private var loopDisabled = false
    private var cycleProgress = 0f
    private var mix = 0.3f

    constructor() : this(arrayOf(), false)

    override fun getName2(): String {
        return "waitTracks([${tracks.joinToString(",")}], stopNow=$stopNow, waitCycle=$waitCycle, mix=$mix)"
    }

    override fun update2(dt: Float) {
        waitUntil(dt) {
            isWaitDone(this)
        }
    }

    override fun start() {
        // Each listed track mixes to an empty animation over mix seconds (0.3).
        if (stopNow) {
            for (index in tracks) {
                actor.trackControl.setEmptyAnimation(index, mix)
            }
        }
    }

    fun setWaitCycle(value: Boolean) {
        waitCycle = value
    }

    companion object {
        private fun isWaitDone(cmd: WaitTracksCommand): Boolean {
            var result = true
            for (index in cmd.tracks) {
                val entry = cmd.actor.spine.trackEntries[index]
                if (entry != null && !entry.isComplete && entry.animationName != null) {
                    result = false
                    break
                }
            }

            // When waiting for a cycle, track 0 stops looping and has to reach the end of its current cycle
            if (cmd.waitCycle || cmd.waitHalfCycle) {
                val entry = cmd.actor.spine.trackEntries[0]
                if (entry != null) {
                    // Done once: looping stops and the time is wrapped into the current cycle,
                    // e.g. duration 2 and time 5.2 give time 1.2 and cycleProgress 0.6.
                    if (!cmd.loopDisabled) {
                        cmd.loopDisabled = true
                        entry.loop = false
                        val duration = entry.trackDuration
                        val time = entry.trackTime % duration
                        entry.trackTime = time
                        cmd.cycleProgress = time / duration
                    }

                    var cycleDone = true
                    // For a half cycle, a start past the midpoint waits for the entry to complete;
                    // otherwise it waits until progress reaches 0.5.
                    if (cmd.waitHalfCycle) {
                        if (cmd.cycleProgress > 0.5f) {
                            if (!result || !entry.isComplete) {
                                cycleDone = false
                            }
                        } else {
                            val progress = entry.trackTime / entry.trackDuration % 1f
                            if (!result || !(progress >= 0.5f)) {
                                cycleDone = false
                            }
                        }
                    } else {
                        if (!result || !entry.isComplete) {
                            cycleDone = false
                        }
                    }
                    result = cycleDone
                }
            }

            // Without stopNow the listed tracks are cleared only here, on the evaluation where the
            // wait succeeds.
            if (result && !cmd.stopNow) {
                for (index in cmd.tracks) {
                    cmd.actor.trackControl.clearTrack(index)
                }
            }

            return result
        }
    }
}
