package character

import ixritix.IxriTix

/**
 * Moves a villager's head on its own track (track 2): a look is one head clip played over the
 * body's animation; the head is busy until the clip ends.
 */
class HeadController(private val actor: IxriTix) {
    enum class LookMode { RANDOM_FORWARD }

    fun look(mode: LookMode) {
        val clip = when (mode) {
            LookMode.RANDOM_FORWARD -> LOOKS.random()
        }
        actor.getTrackEntries()[TRACK] = actor.spineObject.state.setAnimation(TRACK, clip, false)
        actor.getTrackAnimationNames()[TRACK] = clip
    }

    fun isBusy(): Boolean {
        val entry = actor.getTrackEntries()[TRACK] ?: return false
        return !entry.isComplete
    }

    companion object {
        private const val TRACK = 2
        private val LOOKS = listOf("head/look_forward", "head/look_left", "head/look_right")
    }
}
