package animal.behavior

import animal.move.ZTransitionCommand
import village.life.Actor
import actor.Verdict

class TransitionScript(private val animal: Animal, private val linkId: Int) : Actor("transition", animal) {

    override fun checkActivity(activity: String) = Verdict.REJECT

    override fun onStart() {
        when (linkId) {
            // Link id 3 goes to the next level and 4 to the previous one. checkNotNull throws when
            // that transition is missing.
            3 -> {
                val t = animal.levelInfo.nextLevel()
                val pText = checkNotNull(animal.levelInfo.nextTransition())
                addCommand(ZTransitionCommand(pText.path(), "motion", t.centerZ(), pText.time()))
                whenDone {
                    // The level switches only after the Z transition command completes.
                    animal.enterLevel(t.id())
                }
            }
            4 -> {
                val e = animal.levelInfo.previousLevel()
                val pText = checkNotNull(animal.levelInfo.previousTransition())
                addCommand(ZTransitionCommand(pText.path(), "motion", e.centerZ(), pText.time()))
                whenDone {
                    animal.enterLevel(e.id())
                }
            }

            else -> throw IllegalStateException("Unexpected direction=$linkId")
        }
        finish()
    }
}
