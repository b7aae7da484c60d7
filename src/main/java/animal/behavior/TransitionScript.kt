/*
 * Moves the animal along a level's transition path to the next or previous level, chosen by link
 * id, and enters that level once the move is done.
 */
package animal.behavior

import animal.move.ZTransitionCommand
import village.life.Actor
import actor.Verdict

class TransitionScript(private val animal: Animal, private val linkId: Int) : Actor("transition", animal) {

    override fun checkActivity(activity: String) = Verdict.REJECT

    override fun onStart() {
        // Link 3 goes to the next level and 4 to the previous one; any other id throws. A missing
        // transition throws IllegalStateException, and the level is entered only after the
        // ZTransitionCommand ends at its centre z.
        when (linkId) {
            3 -> {
                val next = animal.levelInfo.nextLevel()
                val transition = checkNotNull(animal.levelInfo.nextTransition())
                addCommand(ZTransitionCommand(transition.path(), "motion", next.centerZ(), transition.flip()))
                whenDone {
                    animal.enterLevel(next.id())
                }
            }
            4 -> {
                val previous = animal.levelInfo.previousLevel()
                val transition = checkNotNull(animal.levelInfo.previousTransition())
                addCommand(ZTransitionCommand(transition.path(), "motion", previous.centerZ(), transition.flip()))
                whenDone {
                    animal.enterLevel(previous.id())
                }
            }

            else -> throw IllegalStateException("Unexpected direction=$linkId")
        }
        finish()
    }
}
