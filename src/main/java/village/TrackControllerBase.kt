package village

import character.SpineScript
import ixritix.AnimationEvent
import rs.lib.mp.spine.SpineTrackEntry

/**
 * Plays a script's clips on its body's tracks, at the speed the script gives each clip.
 * Subclasses may hook the entries they create (listeners, syncing).
 */
open class TrackControllerBase(private val script: VillageActorScript) {
    open fun createTrackEntry(i: Int, data: AnimationEvent): SpineTrackEntry? {
        val entry = script.trackControl.setAnimation(i, data) ?: return null
        val spineScript = script as? SpineScript
        if (spineScript != null) entry.timeScale = data.timeScale * spineScript.getAnimationSpeed(i, data.name)
        return entry
    }

    /** Plays the clip on the track; flipped asks the body to turn round while it plays. */
    fun playAnimation(track: Int, name: String, loop: Boolean, flipped: Boolean): SpineTrackEntry? {
        if (flipped) script.actor.setFlipRequested(true)
        return createTrackEntry(track, AnimationEvent(name, false, loop))
    }
}
