/*
 * Plays a two-pet scene between a grandma scene and a bench actor, both started together. The
 * grandma side counts down remainingPets and queues a pet clip each call; the call that reaches
 * zero also queues end clips and a cleanup task, and the next call finishes and sets finished so
 * the bench side finishes on its next call. Both sides share callCount, so the call-cat intro
 * plays only until the two sides together have made two intro calls. onStop undoes the petting
 * state and the bench's pseudo Z.
 */
package app.village.scene

import animal.move.BarrierCommand
import animal.move.CatSoundAction
import animal.move.FinishAction
import animal.move.ScreenMoveAction
import app.grandma.BenchActor
import cat.behavior.GrandmaScene
import cat.behavior.getScreenScale
import script.ActionEvent
import village.life.Actor

class PetCatBehavior(a: Actor, b: Actor) : PairBehavior(a, b, StartMode.BOTH) {
    private var remainingPets = 2
    /**
     * Shared by both sides: with alternating calls, A's first call takes it to 1 and B's first
     * call to 2, so each side plays the intro once.
     */
    private var callCount = 0
    private var finished = false

    override fun onStop() {
        val catScene = actorA as? GrandmaScene
        check(catScene != null)
        // Petting may already have ended through the final task, so it is stopped only if still
        // active.
        if (catScene.isPetting()) {
            catScene.stopPetting()
        }

        val bench = actorB as? BenchActor
        check(bench != null)
        // Replaces the pseudo Z value that thinkingB set for the intro.
        bench.ixriTix.setPseudoZ(Float.NaN)
    }

    override fun thinkingA(s: Actor) {
        require(s is GrandmaScene)
        if (remainingPets == 0) {
            s.script().execute(FinishAction())
            finished = true
            return
        }
        remainingPets--
        if (callCount != 2) {
            s.startPetting()
            s.addAction(BarrierCommand())
            s.startAnimation("scene/grandma_pet/call_cat")
            s.addAction(BarrierCommand())
            val sound = CatSoundAction("core/cat-01")
            sound.setDelay(500L)
            sound.setVolume(0.1f)
            s.addAction(sound)
            s.addAnimation("scene/grandma_pet/start")
            callCount++
        }

        s.addAction(BarrierCommand())
        val sound = CatSoundAction("village/cat_purr_long.ogg")
        sound.setDelay(500L)
        s.addAction(sound)

        s.addAnimation("scene/grandma_pet/pet_cat")
        // remainingPets was just decremented, so this holds on the second pet call.
        if (remainingPets == 0) {
            s.addAction(BarrierCommand())
            s.addAnimation("scene/grandma_pet/end")
            // The task ends petting, moves the view, queues ScreenMoveAction(0) and then reports
            // done().
            s.addTask(object : ActionEvent() {
                override fun doStart() {
                    s.stopPetting()
                    // Shift the view back by the pet offset, scaled to the screen.
                    val view = s.glActor()
                    // E.g. pet part x 40 at screen scale 2 moves the view 80 units toward smaller
                    // screen X.
                    view.setScreenX(view.getScreenX() - GrandmaScene.petPart.position().toArray()[0] * view.getScreenScale())
                    s.addAction(ScreenMoveAction(0))
                    done()
                }
            })
        }
    }

    override fun thinkingB(s: Actor) {
        val s = s as? BenchActor
        check(s != null)
        if (finished) {
            s.script().execute(FinishAction())
            return
        }
        if (callCount != 2) {
            // Pseudo Z is 65 plus the bench spot's y minus 1, e.g. spot y 10 gives 74.
            s.ixriTix.setPseudoZ(65f + s.model().part(BenchActor.BENCH_SPOT).position().toArray()[1] - 1)
            s.addAction(BarrierCommand())
            s.addAnimation("bench/cat_scene/call_cat")
            s.addAction(BarrierCommand())
            s.addAnimation("bench/cat_scene/start")
            callCount++
        }
        s.addAction(BarrierCommand())
        s.addAnimation("bench/cat_scene/pet_cat")
        // The bench side reads remainingPets but never changes it; only the grandma side counts
        // down.
        if (remainingPets == 0) {
            s.addAction(BarrierCommand())
            s.addAnimation("bench/cat_scene/end")
        }
    }
}
