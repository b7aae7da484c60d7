/*
 * Runs grandma's part of the cat-play scene: she gets to a spot beside the tree, waits for the
 * cat, and then starts a paired play behaviour with it. doStart either spawns her already in place
 * or walks her in with the activity pending until she arrives. doNextAction is then called
 * repeatedly and picks one step per call from her activity, the cat's activity and whether the cat
 * has a script waiting. She leaves through the house door once either side no longer has
 * "play_cat_grandma".
 */
package app.grandma

import script.ActionEvent
import animal.move.DisappearAction
import animal.move.OpenDoorAction
import animal.move.WalkToSpotAction
import app.village.scene.PairBehavior
import app.village.scene.PlayCatBehavior
import cat.behavior.Cat
import cat.behavior.CatScript
import geom.Vector2
import house.HouseDoor
import landmark.Landmark
import ixritix.IxriTix

class GrandmaPlayCat(actor: IxriTix) : GrandmaScript("grandma_play_cat", actor) {
    private val tree = getLandmarks().find(Landmark.Type.TREE)
    /**
     * The offset keeps x at 0 and puts z one unit past the tree, measured from the tree spot; for
     * example, a tree z of 10 and a spot z of 4 give the offset (0, 7).
     */
    private val treePosition = Vector2(0f, tree.getZ() - getSpots().getSpot(TREE_SPOT).getPosition().toArray()[1] + 1f)
    private val playSpot = 1

    /**
     * Animations starting with "play_cat" cannot be interrupted, so the shared play is not cut
     * short.
     */
    override fun isInterruptible(baseAnim: String): Boolean {
        return if (baseAnim.startsWith("play_cat")) {
            false
        } else super.isInterruptible(baseAnim)
    }

    fun getCat(): Cat {
        return getVillage().getCat()
    }

    override fun doFinish() {
        getActor().clearActivity()
    }

    override fun doStart() {
        // Hidden first, so she only becomes visible through spawn or the walk-in entrance.
        getActor().setVisible(false)
        // If she can spawn, she is placed at the tree straight away and gets the activity at once.
        // Otherwise the activity stays pending until the walk ends.
        if (canSpawn(1)) {
            spawn()
            getActor().setWorldPositionXZ(getSpots().getSpot(TREE_SPOT).getPosition().add(treePosition))
            setEntrance(playSpot)
            getActor().setActivity("play_cat_grandma")
        } else {
            getActor().setPendingActivity("play_cat_grandma")
            startPlayCat()
        }
    }

    private fun startPlayCat() {
        enterFrom(playSpot)
        val moveAction = WalkToSpotAction(TREE_SPOT, treePosition)
        moveAction.setExactPosition(true)
        moveAction.setStopAtEnd(true)
        addAction(moveAction)
        // The callback is queued after the walk, so the pending activity applies only once she
        // stands at the tree.
        addCallback {
            getActor().applyPendingActivity()
        }
    }

    override fun doNextAction() {
        // If either she or the cat has dropped the activity, she walks to spot 2, opens the door,
        // goes in and disappears.
        if (!getActor().isActivity("play_cat_grandma") || !getCat().hasActivity("play_cat_grandma")) {
            playAnim("idle/45")
            addAction(WalkToSpotAction(2))
            addAction(OpenDoorAction())
            addAction(HouseDoor.Enter())
            addAction(DisappearAction())
            return
        }
        // The cat is already playing, so she only idles this step.
        if (getCat().getActivity() == "play_cat_grandma") {
            playAnim("idle/45")
            return
        }
        val waitingScript = getCat().getWaitingScript()
        // With no waiting cat script, the behaviour drives both from the cat's current script,
        // which the cast assumes is a CatScript.
        if (waitingScript == null) {
            addCallback {
                val behavior = PlayCatBehavior(this, getCat().currentScript as CatScript, PairBehavior.StartMode.BOTH)
                startBehavior(behavior)
            }
            return
        }
        // Otherwise the cat's waiting script runs as a child of this one and is resumed so both
        // continue together.
        runChild(ActionEvent.Child(waitingScript))
        waitingScript.resume()
    }

    companion object {
        private val TREE_SPOT = 0

        fun getTreeSpot() = TREE_SPOT
    }
}
