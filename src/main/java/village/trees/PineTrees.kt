/*
 * Animates pine trees: every child container of the content except the trunk becomes a TreeGroup.
 * A timer refreshes all groups on each tick. The timer runs only while the part plays and the wind
 * speed is non-zero. This is re-checked when groups are built, when visibility changes, and when a
 * landscape delta reports all or weather changes.
 */
package village.trees

import device.DeviceProfile
import landscape.LandscapeDelta
import landscapes.ViewBounds
import piece.StaticPiece
import rs.core.event.EventListener
import rs.lib.mp.pixi.Container
import timer.Timer

class PineTrees : ViewBounds("pine_mc") {
    /**
     * Assigned only by buildGroups when content exists. Reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var groups: ArrayList<TreeGroup>
    /**
     * Tick interval is 33.333332 scaled by DeviceProfile.frameScale and truncated to a whole
     * number.
     */
    private val ticker = Timer((DeviceProfile.frameScale * 33.333332f).toLong())
    private val listener = PineTreesListener()

    init {
        // The listener is attached once here and removed only in detachListener.
        ticker.onTick.add(listener)
        add(StaticPiece("trunk_mc", 400f))
    }

    private fun refreshTicker() {
        updateTickerState()
    }

    // The ticker only runs while the part is playing and there is wind.
    private fun updateTickerState() {
        val windSpeed = getContext().getWindSpeed()
        ticker.setRunning(isPlay() && windSpeed != 0f)
    }

    override fun updateGroups() {
        // Stops the timer and pauses every group, so no refresh runs until the timer is
        // re-enabled.
        ticker.stop()
        for (group in groups) {
            group.pause()
        }
    }

    override fun detachListener() {
        ticker.onTick.remove(listener)
        ticker.stop()
    }

    override fun tickGroups(dt: LandscapeDelta) {
        // Skipped while detached. After the groups update, the timer is re-checked only for full
        // or weather deltas, since only those can change the wind.
        if (!isAttached) return
        for (group in groups) {
            group.update(dt)
        }
        if (dt.all || dt.weather) {
            refreshTicker()
        }
    }

    override fun onVisibilityChanged(value: Boolean) {
        // The passed value is ignored. The state is recomputed from isPlay and the wind.
        updateTickerState()
    }

    override fun buildGroups() {
        // No content means no groups and no timer change.
        if (content == null) return

        groups = ArrayList()
        val materialContainers = ArrayList<Container>()
        for (i in 0 until requireContent().children.size) {
            val child = requireContent().getChildAt(i) as Container?
            if (child != null && child.name != "trunk_mc") {
                materialContainers.add(child)
            }
        }

        for (mc in materialContainers) {
            val group = TreeGroup(getContext(), mc, getScale())
            groups.add(group)
        }
        // Re-checked once all groups exist, so the timer never ticks over a half-built list.
        refreshTicker()
    }

    private inner class PineTreesListener : EventListener {
        override fun onEvent(event: Any?) {
            onTicker(event as Timer)
        }

        fun onTicker(timer: Timer) {
            for (group in groups) {
                group.refresh()
            }
        }
    }

    companion object
}
