/*
 * Plays grandpa chasing the pig across the screen. At construction it picks, once and at random,
 * either the front or the back grid indices and attaches the scene to a point from that list. On
 * entry it adds the pig to the container and puts grandpa just past one screen edge. It then sends
 * him to the far end of the list. Every update keeps the pig drawn 200 units from him and plays a
 * random pig sound every one to three time units. Disposal takes the pig back off the stage.
 */
package village.grandpa

import animal.move.AnimationAction
import animal.move.FinishAction
import animal.move.MoveAction
import kotlin.random.Random
import util.Angles
import timing.Cooldown
import ixritix.IxriTix
import geom.Vector2

class PigPursuitActivity(actor: IxriTix) : GrandpaBaseScene("grandpa_pig_pursuit", actor) {
    /**
     * Lazy, so the random front/back choice is made once, on first use in init, and reused by
     * onEnter.
     */
    private val pigList by lazy { computeTargetList() }
    private val pigSpine = this.village.pig.spineObject
    private val random = Cooldown(2)

    private fun computeTargetList() =
        if (rng.nextBoolean()) this.village.frontIndices else this.village.backIndices

    private var nextSoundTime = 0f

    init {
        attachToScene(this.village.sceneMap.pickFrom(pigList))
        val offset = this.screenOffset
        // Sets screenOffset's second value, which onEnter adds to the projected Z when placing
        // grandpa.
        offset.values[1] = -30f
    }

    override fun onEnter() {
        this.village.container.addChild(this.village.pig)
        resetActions()
        addAction(AnimationAction("run"))
        // -1 or 1: the side the grandpa runs towards
        val randomDir = rng.nextInt(2) * 2 - 1
        // randomDir 1 starts at screen x 0; randomDir -1 starts at the screen's width, the
        // opposite edge.
        val vector2 = Vector2(if (randomDir > 0) 0f else this.config.screen.bounds.width, 0f)

        repeat(5) {
            val vec = grid.project(screenActor.worldPositionXZ)
            val offset = this.screenOffset
            this@PigPursuitActivity.screenActor.worldZ = vec.values[1] + offset.values[1]
            // Converts the chosen screen edge into layer-local coordinates and keeps only its x.
            this@PigPursuitActivity.screenActor.screenX = layer().globalToLocal(vector2).values[0]
        }

        // Pushes grandpa another 240 units off-screen. With randomDir 1, worldX drops by 240; with
        // -1 it rises by 240.
        this.screenActor.worldX = this.screenActor.worldX - randomDir * 240f

        setPose(Angles.sideDirection(randomDir))
        // Running rightwards (randomDir 1) targets the last index of the list; otherwise the
        // first.
        addAction(MoveAction(if (randomDir > 0) pigList.last() else pigList.first()))
    }

    override fun onUpdate(elapsed: Long) {
        super.onUpdate(elapsed)

        if (elapsedTime > nextSoundTime) {
            val soundIndex = this.random.nextInt(5) + 1
            val soundName = "pig$soundIndex.ogg"
            this.soundTarget.play(soundName)
            // Random.nextInt(1, 4) excludes 4, so the next sound comes 1, 2 or 3 units later.
            nextSoundTime = elapsedTime + Random.nextInt(1, 4).toFloat()
        }

        val pig = this.village.pig
        pig.visible = true
        pig.direction = this.screenActor.direction
        pig.worldPositionXZ = this.screenActor.worldPositionXZ
        // With side 2 the pig sits 200 units to the right of grandpa; on any other side, 200 to
        // the left.
        if (this.side == 2) {
            pig.worldX = pig.worldX + 200f
        } else {
            pig.worldX = pig.worldX - 200f
        }
    }

    override fun onIdle() {
        addAction(FinishAction())
    }

    override fun onDispose() {
        super.onDispose()
        // Removal happens only while the pig is still on stage.
        if (this.village.pig.isOnStage) {
            this.village.container.removeChild(this.village.pig)
        }
    }

    override fun onRefresh() {
        super.onRefresh()
        this.village.pig.whenSkeletonLoaded { this.pigSpine.setAnimation(0, "run", true) }
    }
}
