package dog

import animal.behavior.DogPose
import animal.move.DelayAction
import animal.move.PlaySpineAction
import app.grandma.BenchActor
import app.village.scene.LyingPetBehavior
import events.EventSource
import kotlin.random.Random
import util.Angles
import village.grandpa.GrandpaBench
import village.life.Actor
import village.life.HumanKind

/**
 * The dog walks to the bench, lies down beside it for a while and gets up again. Lying there it
 * asks to be petted: a sleeping grandpa on the bench says yes, else grandma sitting there pets it.
 */
class BenchTask(private val dog: Dog) : DogBehaviour(dog), EventSource.EventListener {
    override fun onActivate() {
        spawn()
        val bench = getSpots().getSpot(34)
        enqueue(WalkToAction(bench.x + 90f, bench.z + 20f))
        enqueueCallback { turnTo(Angles.LEFT) }
        enqueue(DogChangePoseAction(DogPose.LIE))
        enqueueCallback { askToBePetted() }
        enqueue(DelayAction(Random.nextInt(15000, 30001)))
        enqueue(DogChangePoseAction(DogPose.STAND))
        finish()
    }

    private var petted = false

    private fun askToBePetted() {
        events().subscribe("interaction_response", this)
        events().post(EventSource.DogEvent("interaction_request", this))
        events().unsubscribe(this)
        val grandma = world.grandma.script as? BenchActor
        // She pets the dog only when she is not in a pair scene already.
        if (!petted && grandma != null && grandma.isRunning && grandma.isSitting() && grandma.partners().isEmpty()) pet(grandma, HumanKind.GRANDMA)
    }

    override fun onEvent(o: Any?) {
        val event = o as EventSource.DogEvent
        val bench = event.getSender() as? GrandpaBench ?: return
        if (event.getValue() == 1f) pet(bench, HumanKind.GRANDPA)
    }

    private fun pet(human: Actor, kind: HumanKind) {
        petted = true
        val lie = LieScene(dog)
        dog.runScript(lie)
        LyingPetBehavior(lie, human, kind).start()
    }
}

/** The dog runs to the tree, sits under it and barks up, then stands up again. */
class TreeTask(private val dog: Dog) : DogBehaviour(dog) {
    override fun onActivate() {
        spawn()
        val tree = getSpots().getSpot(8)
        enqueue(WalkToAction(tree.x + 100f, tree.z + 10f, "run"))
        enqueueCallback { turnTo(Angles.LEFT) }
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
