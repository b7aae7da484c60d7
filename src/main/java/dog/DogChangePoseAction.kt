/*
 * Turns a requested DogPose into a chain of spine clips. start compares the current pose with the
 * target using the enum's declaration order and collects the clips that bridge them. It appends a
 * callback that records the new pose, pushes the chain to the front of the actor's command queue,
 * and then completes itself.
 */
package dog

import animal.behavior.DogPose
import animal.move.BaseCommand
import animal.move.CallbackCommand
import animal.move.PlaySpineAction

/**
 * Action that plays the transitions needed to change the pose of the dog.
 * */
class DogChangePoseAction(private val targetPose: DogPose) : BaseCommand() {
    override fun getName2(): String {
        return "DogChangePose"
    }

    override fun start() {
        var value = getDog().pose

        if (value == targetPose) {
            // Already in the target pose, so nothing is queued and the stored pose stays as it is.
            complete()
            return
        }

        val commands = ArrayList<BaseCommand>()

        // Transition to next state if needed
        if (value < targetPose) {
            // Stand -> sit or lie
            if (value == DogPose.STAND) {
                // Example: STAND to SIT queues sit/start and sets value to SIT; the sit-to-lie
                // check then matches neither lie target, so only one clip is queued.
                when (targetPose) {
                    DogPose.LIE_ON_PAWS -> { commands.add(PlaySpineAction("lie/on_paws/start")); value = DogPose.LIE_ON_PAWS }
                    DogPose.LIE -> { commands.add(PlaySpineAction("lie/start")); value = DogPose.LIE }
                    else -> { commands.add(PlaySpineAction("sit/start")); value = DogPose.SIT }
                }
            }

            // Sit -> lie
            if (value <= DogPose.SIT) {
                if (targetPose == DogPose.LIE_ON_PAWS) { commands.add(PlaySpineAction("lie/on_paws/sit_start")); value = DogPose.LIE_ON_PAWS }
                else if (targetPose == DogPose.LIE) { commands.add(PlaySpineAction("lie/sit_to_default")); value = DogPose.LIE }
            }

            // Lie -> lie on paws
            if (value == DogPose.LIE && targetPose == DogPose.LIE_ON_PAWS) {
                commands.add(PlaySpineAction("lie/default_to_on_paws"))
            }
        } else if (value > targetPose) {
            // Lie on paws -> lie
            if (value == DogPose.LIE_ON_PAWS) {
                if (targetPose == DogPose.LIE) { commands.add(PlaySpineAction("lie/on_paws_to_default")); value = DogPose.LIE }
            }

            // Lie -> sit
            if (targetPose == DogPose.SIT) {
                when (value) {
                    // Example: LIE_ON_PAWS to SIT skips the on-paws-to-lie step, queues
                    // lie/on_paws/sit_end directly and marks value as SIT.
                    DogPose.LIE_ON_PAWS -> commands.add(PlaySpineAction("lie/on_paws/sit_end"))
                    DogPose.LIE -> commands.add(PlaySpineAction("lie/default_to_sit"))
                    else -> { }
                }
                value = DogPose.SIT
            }

            // Transition to stand
            if (targetPose == DogPose.STAND) {
                when (value) {
                    DogPose.LIE_ON_PAWS -> commands.add(PlaySpineAction("lie/on_paws/end"))
                    DogPose.LIE -> commands.add(PlaySpineAction("lie/end"))
                    else -> commands.add(PlaySpineAction("sit/end"))
                }
            }
        }

        // This runs after every queued clip, so the dog's pose changes only once the transitions
        // have played.
        commands.add(CallbackCommand {
            getDog().pose = targetPose
        })

        // Index 0 puts the chain ahead of commands already queued. complete then ends this command
        // at once, and the inserted commands do the work.
        actor.getCommands().insert(0, commands)
        complete()
    }

    fun getDog(): Dog {
        // Throws ClassCastException if the actor's IxriTix is not a Dog.
        return actor.getIxriTix() as Dog
    }
}
