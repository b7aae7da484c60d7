package ai

import ixritix.IxriTix
import landscape.LandscapeView
import rs.lib.mp.spine.SpineObject

/** A prop with its own skeleton (the pig at the door, the sled) that a scene shows and animates. */
open class AnimationActor(landscapeView: LandscapeView) : IxriTix(landscapeView) {
    fun spine(): SpineObject = spineObject

    /** Runs [block] once the prop's skeleton is loaded. */
    fun onLoaded(block: () -> Unit) {
        loadThen { block() }
    }
}
