package cat.behavior

import animal.behavior.DogPose
import app.grandma.BenchActor
import app.village.scene.PetCatBehavior
import ixritix.IxriTix
import spot.Spot
import time.Time

/** The gate's name for the cat's visit to grandma's bench. */
typealias GrandmaBenchBehavior = GrandmaScene

/**
 * The cat visits grandma's bench. With grandma sitting there she calls it and pets it
 * (PetCatBehavior); otherwise the cat sits by the bench a while. The visit is stamped when it ends.
 */
class GrandmaScene(actor: IxriTix) : CatScript(actor) {
    private var petting = false
    private var idles = 2

    fun isPetting(): Boolean = petting

    /** The cat moves onto grandma's lap: its view shifts by the pet offset. */
    fun startPetting() {
        petting = true
        val view = glActor()
        view.setScreenX(view.getScreenX() + petPart.position().toArray()[0] * view.getScreenScale())
    }

    fun stopPetting() {
        petting = false
    }

    override fun onEnter() {
        val bench = world.grandma.script as? BenchActor
        if (bench != null && bench.isRunning && bench.isSitting()) {
            PetCatBehavior(this, bench).start()
            return
        }
        setPose(DogPose.SIT)
    }

    override fun onUpdate() {
        if (idles > 0) {
            idles--
            addAnimation(sitIdleAnimations.random())
        }
    }

    override fun onExit() {
        world.villageState.lastBenchTime = Time.now()
    }

    companion object {
        /** Where on grandma's bench the cat is petted, relative to her. */
        val petPart = Spot(-1, 40f, 0f, Spot.Type.BENCH)
    }
}
