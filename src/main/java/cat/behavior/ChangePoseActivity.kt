/*
 * Moves a cat from its current pose to a target pose by queuing the transition clips in between,
 * followed by a callback that applies the new pose. The checks treat poses as ordered STAND, SIT,
 * LIE, LIE_BACK, and each step crossed adds one clip. The command completes at once, while the
 * queued work runs afterwards ahead of anything already queued.
 */
package cat.behavior

import animal.behavior.DogPose
import animal.move.BaseCommand
import animal.move.CallbackCommand
import animal.move.PlaySpineAction

class ChangePoseActivity(private val targetPose: DogPose) : BaseCommand() {

    override val name: String
        get() = "CatChangePose"

    override fun start() {
        val currentPose = cat.pose
        if (currentPose === targetPose) {
            complete()
            return
        }
        val commands = mutableListOf<BaseCommand>()
        // For example, STAND to LIE queues sit/start and then lie/rest/sit_to_rest. In the other
        // direction, LIE_BACK to SIT queues back_to_rest and then rest_to_sit.
        if (currentPose < targetPose) {
            if (currentPose === DogPose.STAND) {
                commands.add(PlaySpineAction("sit/start"))
            }
            if (currentPose <= DogPose.SIT && targetPose >= DogPose.LIE) {
                commands.add(PlaySpineAction("lie/rest/sit_to_rest"))
            }
            if (currentPose <= DogPose.LIE && targetPose === DogPose.LIE_BACK) {
                commands.add(PlaySpineAction("lie/back/rest_to_back"))
            }
        } else if (currentPose > targetPose) {
            if (currentPose === DogPose.LIE_BACK && targetPose <= DogPose.LIE) {
                commands.add(PlaySpineAction("lie/back/back_to_rest"))
            }
            if (currentPose >= DogPose.LIE && targetPose <= DogPose.SIT) {
                commands.add(PlaySpineAction("lie/rest/rest_to_sit"))
            }
            if (currentPose >= DogPose.SIT && targetPose === DogPose.STAND) {
                commands.add(PlaySpineAction("sit/end"))
            }
        }
        // Queued last, so cat.pose only changes after every transition clip has played.
        commands.add(CallbackCommand { _ -> cat.applyPose(targetPose) })
        // Transition animations run before anything already queued
        actor.queue.addAll(0, commands)
        complete()
    }

    val cat: Cat
        get() = actor.ixriTix as Cat
}
