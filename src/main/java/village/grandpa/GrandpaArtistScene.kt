package village.grandpa

import animal.move.PlaySpineAction
import app.grandma.BenchActor
import app.village.scene.MonaLisaBehavior
import app.village.scene.PairBehavior
import ixritix.IxriTix
import xh.BaseScene

/**
 * Grandpa the artist: he comes out (or starts in place, start mode 1) and paints. With grandma
 * sitting on the bench he paints her portrait ("Mona Lisa", MonaLisaBehavior); alone he paints
 * his steps and goes back in. While grandma is still walking to the bench he waits for her.
 */
class GrandpaArtistScene(actor: IxriTix) : GrandpaBaseScene("grandpa_artist", actor) {
    /** Plays one clip on track 0 and completes when it ends. */
    inner class PlayAnimation(name: String) : PlaySpineAction(name)

    override fun onEnter() {
        if (hasStartMode(1)) snapToStart() else exitHouse()
        addCommand(BaseScene.Call { paint() })
    }

    private fun paint() {
        val bench = village.grandma.script as? BenchActor
        if (bench != null && bench.isRunning) {
            if (bench.isSitting()) {
                MonaLisaBehavior(this, bench, PairBehavior.StartMode.BOTH).start()
                return
            }
            // Grandma is on her way to the bench (or leaving it): he looks again in a second.
            addCommand(BaseScene.PauseAction(1))
            addCommand(BaseScene.Call { paint() })
            return
        }
        addCommand(PlayAnimation("artist/start"))
        for (step in stepAnimations) addCommand(PlayAnimation(step))
        addCommand(PlayAnimation("artist/finish"))
        addCommand(BaseScene.ExitCommand())
    }

    companion object {
        /** The painting steps, in order. */
        val stepAnimations = Array(6) { "artist/monalisa/step${it + 1}" }

        /** The artist's looks between the steps (at the easel, at the model, ...). */
        val extraAnimations = Array(7) { "artist/monalisa/extra${it + 1}" }
    }
}
