package grid

import landscape.LandscapeView
import village.life.VillageLifePart

/**
 * The ground grid of the village part: the depth (z) range the actors walk in, taken from the
 * scene map when the part is attached.
 */
class GridController(private val life: VillageLifePart) {
    private var view: LandscapeView? = null
    var minZ = 0f
        private set
    var maxZ = 0f
        private set

    fun attach(view: LandscapeView) {
        this.view = view
        val map = life.sceneMap
        minZ = (0 until map.size).minOf { map.getSpot(it).z }
        maxZ = (0 until map.size).maxOf { map.getSpot(it).z }
    }
}
