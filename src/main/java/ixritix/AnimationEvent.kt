package ixritix

/**
 * A request to play one animation on a track: the clip name, whether it is added on top of the
 * current pose, whether it loops, whether the pose is reset to the setup pose first, and the
 * playback speed.
 */
class AnimationEvent(
    val name: String,
    val additive: Boolean,
    val loop: Boolean = false,
    val resetPose: Boolean = false,
    val timeScale: Float = 1f
) {
    fun getAnimationName(): String = name
}
