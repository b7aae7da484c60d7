package village.grandpa

import app.grandma.Grandma
import app.grandma.GrandmaScript
import u7.Vector2

class PanScript(private val position: Vector2, grandma: Grandma) : GrandmaScript("pan", grandma) {

    /**
     * After delay(4100), grandma stops, is placed at position + (5, 1) and plays door_open/pan.
     */
    override fun doStart() {
        delay(4100)
        grandma.stopMoving()
        grandma.setWorldPositionXZ(Vector2(position.toArray()[0] + 5.0f, position.toArray()[1] + 1.0f))
        playAnimation("door_open/pan")
        finish()
    }

}
