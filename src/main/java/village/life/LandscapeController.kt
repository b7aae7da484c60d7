package village.life

import scene.SceneMap

/**
 * Keeps the village scene map in step with the landscape: update() lays the spots out again for
 * the landscape's current scale (its view's pixels per meter against the village's own 1).
 */
class LandscapeController(private val landscape: VillageLandscape) {
    val sceneMap = SceneMap()

    fun update() {
        sceneMap.rebuild(landscape.view.metrics.pixelsPerMeter / BASE_PIXELS_PER_METER)
    }

    companion object {
        private const val BASE_PIXELS_PER_METER = 30f
    }
}
