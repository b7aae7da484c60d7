package skeleton

import landscape.LandscapeView

/** The view the skeletons are shown in; active while its landscape plays. */
class SkeletonView(private val view: LandscapeView) {
    fun isActive(): Boolean = view.landscape.isPlay
}
