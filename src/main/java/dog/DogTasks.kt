package dog

import animal.behavior.DogPose
import animal.move.DelayAction
import animal.move.PlaySpineAction
import kotlin.random.Random

/** The dog walks to the bench, lies down beside it for a while and gets up again. */
class BenchTask(private val dog: Dog) : DogBehaviour(dog) {
    override fun onActivate() {
        spawn()
        val bench = getSpots().getSpot(34)
        enqueue(WalkToAction(bench.x + 90f, bench.z + 20f))
        enqueueCallback { turnTo(1) }
        enqueue(DogChangePoseAction(DogPose.LIE))
        enqueue(DelayAction(Random.nextInt(15000, 30001)))
        enqueue(DogChangePoseAction(DogPose.STAND))
        finish()
    }
}

/** The dog runs to the tree, sits under it and barks up, then stands up again. */
class TreeTask(private val dog: Dog) : DogBehaviour(dog) {
    override fun onActivate() {
        spawn()
        val tree = getSpots().getSpot(8)
        enqueue(WalkToAction(tree.x + 100f, tree.z + 10f, "run"))
        enqueueCallback { turnTo(1) }
        enqueue(DogChangePoseAction(DogPose.SIT))
        repeat(2) { enqueue(PlaySpineAction("sit/bark")) }
        enqueue(DelayAction(Random.nextInt(5000, 10001)))
        enqueue(DogChangePoseAction(DogPose.STAND))
        finish()
    }
}

/**
 * The dog stays where it is for a while. Mode 0 lies down and rests; mode 1 (the test) goes
 * through every pose, a second each, and stands up again.
 */
class TimedTask(private val dog: Dog, private val mode: Int) : DogBehaviour(dog) {
    override fun onActivate() {
        spawn()
        if (mode == 1) {
            for (pose in listOf(DogPose.SIT, DogPose.LIE, DogPose.LIE_ON_PAWS, DogPose.STAND)) {
                enqueue(DogChangePoseAction(pose))
                enqueue(DelayAction(1000))
            }
        } else {
            enqueue(DogChangePoseAction(DogPose.LIE))
            enqueue(DelayAction(Random.nextInt(20000, 40001)))
            enqueue(DogChangePoseAction(DogPose.STAND))
        }
        finish()
    }
}
