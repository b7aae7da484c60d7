/*
 * A grandma script for house entrance type 3: after a 4100 delay she stops, moves 5 right and 1
 * beyond the house position, and plays door_open/pan.
 */
package village.grandpa

import app.grandma.Grandma
import app.grandma.GrandmaScript
import geom.Vector2

class PanScript(private val panPosition: Vector2, grandma: Grandma) : GrandmaScript("pan", grandma) {

    override fun doStart() {
        delay(4100)
        whenDone {
            motion.stop()
            grandma.setWorldPositionXZ(Vector2(panPosition.toArray()[0] + 5.0f, panPosition.toArray()[1] + 1.0f))
            playAnimation("door_open/pan")
        }
        finish()
    }

}
