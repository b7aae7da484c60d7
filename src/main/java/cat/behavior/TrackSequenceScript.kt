/*
 * Walk at speed 0.8 whose updates each pick one of four steps, all weighted 0.2: a nested
 * tail-tracking walk, a look at the face, a look around, or a head-tracking script. CatRoamScript
 * starts it on entering when the cat stands.
 */
package cat.behavior

import ixritix.IxriTix
import chance.WeightedPicker
import village.life.WalkScript

class TrackSequenceScript(actor: IxriTix) : WalkScript(actor) {
    private fun playTrackStep() {
        playScript(TailTrackWalkScript(ixriTix))
    }

    private fun playLookFaceStep() {
        playAnimation("walk/tracks/look_face")
    }

    private fun playLookAroundStep() {
        playAnimation("walk/tracks/look_around")
    }

    private fun playHeadTrackStep() {
        playScript(HeadTrackScript(ixriTix))
    }

    override fun onEnter() {
        walkSpeed = 0.8f
    }

    override fun onUpdate() {
        WeightedPicker.pick(
            arrayOf(
                0.2f to { playTrackStep() },
                0.2f to { playLookFaceStep() },
                0.2f to { playLookAroundStep() },
                0.2f to { playHeadTrackStep() },
            ),
        )
    }
}
