/*
 * Makes the dog run along the road. Activation spawns it, puts it in the road lane at x -100 on
 * the street's road z and faces it in direction 2. It then queues a run to x 100 at the same z.
 */
package dog

import animal.move.AnimationAction
import animal.move.GoWalkAction
import geom.Vector2
import ixritix.IxriTix
import street.Street

class RoadRunBehavior(actor: IxriTix) : DogBehaviour(actor) {
    init {
        setExclusive(true)
        motion.setInertiaMode(IxriTix.InertiaMode.NO_INERTIA)
    }

    private fun startRoadRun() {
        getDogActor().setLane(Street.Lane.ROAD)
        getDogActor().setWorldPositionXZ(Vector2(-100f, getStreet().getRoadZ()))
        setDirection(2)
        enqueue(AnimationAction("run"))
        // The target z is read from the body after the repositioning above.
        val run = GoWalkAction(Vector2(100f, body.getWorldZ()))
        run.waitCycle = true
        run.walkAfterRun = true
        enqueue(run)
    }

    override fun onActivate() {
        spawn()
        startRoadRun()
    }

    override fun onLeave() {}

    override fun onDispose() {
    }
}
