package animal.greeting

import animal.behavior.AnimalScript
import animal.behavior.DogPose
import animal.move.PlaySpineAction
import cat.behavior.Cat

/** The cat stops and greets: it looks towards the viewer once. */
class CatHelloAction(cat: Cat) : AnimalScript("catHello", cat) {
    override fun onStart() {
        setPose(DogPose.STAND)
        addCommand(PlaySpineAction("walk/tracks/look_face"))
        finish()
    }
}
