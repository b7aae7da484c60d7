package pet

import animal.behavior.DogPose
import cat.behavior.Cat
import cat.behavior.CatScript
import cat.behavior.GrandmaPlayScript


/**
 * The cat's side of playing with grandma: it waits at the tree, sitting, with the play activity
 * pending until grandma starts the game (PlayCatBehavior takes the script over) or the activity
 * is gone. With a companion gate the cat waits at the gate's spawn place.
 */
class CatPlayScript(cat: Cat) : CatScript(cat) {
    private var companion: GrandmaPlayScript? = null

    fun setCompanionScript(gate: GrandmaPlayScript) {
        companion = gate
    }

    /** Puts the cat at the tree, facing its direction, sitting. */
    fun prepare() {
        val tree = map.getPoint(TREE_POINT).getPosition()
        actor.worldX = tree[0]
        actor.worldZ = tree[1]
        actor.setVisible(true)
        cat.applyPose(DogPose.SIT)
    }

    override fun onEnter() {
        val gate = companion
        if (gate != null) {
            actor.worldX = gate.spawnX + gate.range[0] / 2f
            actor.worldZ = map.getPoint(TREE_POINT).getPosition()[1]
            actor.setVisible(true)
            // The game waits for grandma: the cat's play activity is pending, not going on.
            cat.clearActivity()
            cat.setPendingActivity(PLAY)
        }
        setPose(DogPose.SIT)
    }

    override fun onUpdate() {
        if (!cat.hasActivity(PLAY)) return
        addAnimation(sitIdleAnimations.random())
    }

    companion object {
        private const val PLAY = "play_cat_grandma"
        private const val TREE_POINT = 8
    }
}
