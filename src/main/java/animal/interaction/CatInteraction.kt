package animal.interaction

import animal.behavior.AnimalScript
import animal.behavior.DogPose
import animal.move.PlaySpineAction
import cat.behavior.Cat
import kotlin.random.Random

/** The cat sits down, plays one of its sitting idles and stands up again. */
class CatInteraction(cat: Cat) : AnimalScript("catInteraction", cat) {
    override fun onStart() {
        setPose(DogPose.SIT)
        addCommand(PlaySpineAction("sit/idle_" + Random.nextInt(1, 6)))
        setPose(DogPose.STAND)
        finish()
    }
}
