/*
 * Shows grandpa building a snowman in three animated parts. onRefresh loads the snowman spine
 * under the name "snowman_spn", and onEnter looks for that name. An existing snowman is kept, and
 * the activity finishes, unless the scene is at stage 2; at stage 2 it is disposed and rebuilt.
 * The queued actions first wait until the snowman's skeleton has loaded. They then play part_1 to
 * part_3 together on grandpa and on the snowman, and finally walk grandpa away. After part_3 the
 * snowman goes to village.snowman and a build timestamp is saved. The Effects companion keeps
 * blink and head-turn animations looping on the finished snowman.
 */
package village.grandpa

import animal.move.BaseCommand
import animal.move.FinishAction
import animal.move.JumpMoveAction
import animal.move.MoveAction
import animal.move.StopAction
import hash.HashUtil
import kotlin.random.Random
import util.Angles
import random.RandomNumbers
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scenebase.SceneActions
import ixritix.IxriTix
import geom.Vector2

class SnowmanActivity(actor: IxriTix) : GrandpaBaseScene("grandpa_snowman", actor) {
    /**
     * Set once the snowman is kept or handed to the village; onDispose then leaves it alone and
     * disposes it only while this is false.
     */
    private var attached = false
    private var snowman: IxriTix? = null

    private fun resolveSnowmanSpine(): SpineObject? = snowman?.spineObject

    private fun blinkWhenLoaded(ixriTix: IxriTix) {
        Effects.blink(ixriTix.spineObject)
    }

    private fun stampBuildTimestamp() {
        sceneContext.options.setGmtTimestamp("snowman_build_timestamp")
    }

    override fun onDispose() {
        super.onDispose()
        if (!attached) {
            snowman?.dispose()
        }
    }

    override fun onEnter() {
        val snowmanHash = HashUtil.hashOf("snowman_spn")
        // The hash is compared against the name onRefresh gives a newly loaded snowman.
        val found = this.container.children.firstOrNull { it.nameHash == snowmanHash }
        val ixriTix = found as? IxriTix
        this.snowman = ixriTix
        // An already built snowman is kept unless the scene is at stage 2
        if (ixriTix != null) {
            if (!isStage(2)) {
                this.attached = true
                finish()
                return
            }
            ixriTix.dispose()
            this.snowman = null
        }
        // Offset from grid point 8, the same point BuildPartAction positions the snowman from.
        val point = Vector2(100f, -81f)
        if (isStage(1)) {
            moveTo(8, point)
            setPose(2)
        } else {
            enterScene()
            // StretchState is added only when grandpaData is enabled and the landscape has not yet
            // loaded.
            if (grandpaData.isEnabled() && !villageLandscape.isLoaded()) {
                addAction(StretchState())
            }
            val jumpMoveAction = JumpMoveAction(8, JumpMoveAction.Mode.MOVE_OFFSET)
            jumpMoveAction.offset = point
            addAction(jumpMoveAction)
            addAction(SceneActions.DelayAction(2))
        }
        // Keeps the build parts from starting before the snowman's skeleton exists and has loaded.
        addAction(WaitAttachmentsAction())
        addAction(BuildPartAction("part_1"))
        addAction(BuildPartAction("part_2"))
        addAction(BuildPartAction("part_3"))
        addAction(MoveAction(2))
        addAction(StopAction())
        addAction(SceneActions.ResetAction())
        addAction(FinishAction())
        this.rootSprite.useCulling = false
    }

    override fun onIdle() {
        addAction(FinishAction())
    }

    override fun onRefresh() {
        super.onRefresh()
        if (snowman == null) {
            // Once loaded, the blink loop from Effects starts on the new snowman.
            val ixriTix = loadIxriTix("snowman", "idle", 1f) { blinkWhenLoaded(it) }
            this.snowman = ixriTix
            ixriTix?.name = "snowman_spn"
        }
    }

    inner class WaitAttachmentsAction : BaseCommand() {
        override val name: String
            get() = "waitAttachments"

        override fun update2(delta: Float) {
            val spineObject = resolveSnowmanSpine()
            // Does not complete while the snowman is still null or loading, so the queue waits
            // here.
            if (spineObject != null && spineObject.isLoaded()) {
                complete()
            }
        }
    }

    inner class BuildPartAction(private val animId: String) : BaseCommand() {
        override val name: String
            get() = "action($animId)"

        private fun finishPartThree() {
            // Only the last part hands the snowman over; parts 1 and 2 just end when their track
            // wait does.
            if (animId == "part_3") {
                val spine = resolveSnowmanSpine()
                    ?: throw IllegalStateException("Required value was null.")
                Effects.turnHead(spine)
                setPose(2)
                this@SnowmanActivity.attached = true
                this@SnowmanActivity.village.snowman = spine
                stampBuildTimestamp()
            }
        }

        override fun update2(delta: Float) {
            // Waits on track 0, the track both grandpa's and the snowman's part animations start
            // on in start.
            waitTrack(0, delta) { finishPartThree() }
        }

        override fun start() {
            // The first three transform values are zeroed before each part plays.
            val transform = this@SnowmanActivity.screenBody.transform
            transform.values[0] = 0.0f
            transform.values[1] = 0.0f
            transform.values[2] = 0.0f
            this@SnowmanActivity.skeletonHost.play(0, "snowman/$animId", false)
            this@SnowmanActivity.snowman?.visible = true
            resolveSnowmanSpine()?.useCulling = false
            val moveGridPoint = this@SnowmanActivity.grid.getPoint(8).getPosition()
            this@SnowmanActivity.snowman?.scale = this@SnowmanActivity.screenActor.scale
            // The snowman is placed 90 units right of and 80 units in front of grid point 8. It
            // copies grandpa's scale and his normalised direction.
            this@SnowmanActivity.snowman?.worldX = moveGridPoint.values[0] + 90f
            this@SnowmanActivity.snowman?.worldZ = moveGridPoint.values[1] + -80f
            this@SnowmanActivity.snowman?.direction =
                Angles.normalize(this@SnowmanActivity.screenActor.direction)
            resolveSnowmanSpine()?.setAnimation(0, animId, false)
        }
    }

    companion object Effects {
        private fun blinkAgain(spineObject: SpineObject) {
            blink(spineObject)
        }

        private fun turnHeadAgain(spineObject: SpineObject) {
            turnHead(spineObject)
        }

        fun blink(spineObject: SpineObject) {
            // Queues a blink on track 1 after a random 1.5 to 8 delay. Its completion queues the
            // next, so blinking repeats for as long as the spine runs.
            val range = RandomNumbers.range(1.5f, 8f)
            spineObject.state.addAnimation(1, "eye/blink", false, range)
                .runOnComplete { blinkAgain(spineObject) }
        }

        fun turnHead(spineObject: SpineObject) {
            val range = RandomNumbers.range(10f, 40f)
            var delay = range
            val anim: String
            val track: SpineTrackEntry
            // One time in three, the bucket animation plays on track 2 after 10 to 40. Otherwise
            // the head swaps sides: after head/to_right comes head/to_left with a 1 to 6 delay,
            // and after anything else comes head/to_right with a 10 to 40 delay.
            if (Random.nextInt(3) == 0) {
                anim = "bucket"
                delay = range
                track = spineObject.state.addAnimation(2, anim, false, delay)
            } else {
                val current = spineObject.state.getCurrent(2)
                val animationName = current?.animationName
                anim = if (animationName == "head/to_right") "head/to_left" else "head/to_right"
                val range2 =
                    if (animationName == "head/to_right") RandomNumbers.range(1f, 6f) else range
                delay = range2
                track = spineObject.state.addAnimation(2, anim, false, delay)
            }
            // Each completion schedules another turn, so track 2 keeps cycling.
            track.runOnComplete { turnHeadAgain(spineObject) }
        }
    }
}
