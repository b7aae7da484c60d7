package controller

import ixritix.IxriTix
import landscape.LandscapeView
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import village.life.VillageLandscape
import xh.BaseScene

/**
 * The house door. It puts the door skeleton on the scene in its own actor ("door_spn") at the
 * house and plays its animations for the scenes that come out of or go into the house.
 */
class DoorController(private val door: SpineObject, view: LandscapeView) {
    private val actor = IxriTix(view, door)
    private var disposed = false

    init {
        val life = (view.landscape as VillageLandscape).villageLife
        val spot = life.sceneMap.getSpot(BaseScene.DOOR_SPOT)
        actor.name = "door_spn"
        actor.worldX = spot.x
        actor.worldZ = spot.z
        life.container.addChild(actor)
        playAnimation("idle", 1f, true)
    }

    /** The actor the door skeleton is shown in. */
    fun attachedActor(): IxriTix? = if (disposed) null else actor

    fun hasAnimation(name: String): Boolean = door.state.hasAnimation(name)

    /** Plays the door animation once at the time scale. */
    fun playTrack(name: String, timeScale: Float): SpineTrackEntry? {
        if (disposed) return null
        val entry = door.setAnimation(0, name, false)
        entry.timeScale = timeScale
        return entry
    }

    fun playAnimation(name: String, timeScale: Float, loop: Boolean) {
        if (disposed) return
        door.setAnimation(0, name, loop).timeScale = timeScale
    }

    /** Plays the door animation after the one playing (at once if none plays). */
    fun queueAnimation(name: String, timeScale: Float, loop: Boolean) {
        if (disposed) return
        door.addAnimation(0, name, loop, 0f).timeScale = timeScale
    }

    fun dispose() {
        disposed = true
        door.state.clearTracks()
    }
}
