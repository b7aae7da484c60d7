/*
 * Plays animName once on track 0 and moves the actor each frame along the path of boneName. The
 * path is scaled so that the bone's final height carries the actor from its start to the projected
 * height of the target z or node. Hooks on the skeleton's pre- and post-update reset the root bone
 * before each update, then shift and rescale it by the tracked bone's position and scale. start()
 * must run first, since it sets the hooks and heightOffset.
 */
package animal.move

import math.Transform
import geom.Vector2
import util.Angles
import rs.lib.mp.spine.SpineObject
import ixritix.AnimationEvent
import kotlin.math.abs

open class ZTransitionCommand(animName: String, private val boneName: String, protected var z: Float, private val flip: Boolean) :
        BaseCommand() {
    private var heightOffset = 0f
    var animName: String = animName

    private var startPosition = Vector2()
    private var targetPosition = Vector2()
    private var nodeIndex = -1
    private var flipScale = 1f

    override fun getName2(): String {
        return if (nodeIndex == -1) {
            "zTransition($animName, bone=${boneName}, z=${z}, flip=${flip})"
        } else {
            "zTransition($animName, bone=${boneName}, node=${nodeIndex}, flip=${flip})"
        }
    }

    /**
     * Dispatches one last pre-update so the root is reset, then clears both signals, which drops
     * every listener on them, not only this command's.
     */
    override fun complete() {
        if (!actor.spine.isDisposed) {
            actor.spineObject.onPreUpdate.dispatch(actor.spineObject)

        }
        actor.spineObject.onPostUpdate.clear()
        actor.spineObject.onPreUpdate.clear()
        super.complete()
    }

    override fun update2(dt: Float) {
        val trackEntry = actor.spine.trackEntries[0] ?: error("Required value was null.")
        if (trackEntry.isComplete) {
            // On a flip the actor turns around and restarts its horizontal motion at walkSpeed as
            // a fraction of maxSpeed.
            if (flip) {
                actor.setFacing(Angles.opposite(actor.facing))
                actor.motion.transform.set(0f, 0f, 0f)
                actor.motion.transform.setX((actor.walkSpeed * Angles.sign(actor.facing) / actor.motion.maxSpeed))
            }
            complete()
            return
        }
        val spine = actor.spine
        // The offset is (bone position times spine scale plus (direction sign, 1)) times
        // heightOffset; its x, mirrored by flipScale, is taken from the start x, and its y becomes
        // the local height.
        val offset = targetPosition.times(spine.scale).plus(Vector2(Angles.sign(spine.direction).toFloat(), 1f)).times(heightOffset)
        val localPosition = Transform(startPosition[0] - offset[0] * flipScale, offset[1], startPosition[1])
        val worldPosition = actor.transformToWorld(localPosition)
        actor.screenActor.setWorldPosition(actor.toScreen(worldPosition))
    }

    override fun start() {

        require(actor.spine.isSpawned) { "Actor ${actor.spine.name} is not spawned" }
        require(actor.spineObject.state.hasAnimation(animName)) { "Actor ${actor.spine.name} has no animation $animName" }
        actor.screenActor.visible = true
        val entry = actor.trackControl.setAnimation(0, AnimationEvent(animName, false))
            ?: error("Required value was null.")

        startPosition = actor.screenActor.worldPositionXZ
        val startLocal = actor.toLocal(startPosition)
        val targetWorldPositionXZ = if (nodeIndex == -1) Vector2(0f, z) else actor.nodes.getNode(nodeIndex).position
        val targetPositionXZ = actor.toLocal(targetWorldPositionXZ)
        val targetPosition3 = actor.spineObject.getBonePosition(boneName, entry.trackDuration)
        check(abs(targetPosition3[1]) > 1e-6f) { "inspect the \"$boneName\" bone position: $targetPosition3" }
        val y0 = actor.projectWithZ(startLocal, actor.screenActor.worldZ).getY()
        val targetY = actor.projectWithZ(targetPositionXZ, actor.screenActor.worldZ).getY()
        val scale = actor.screenActor.scale
        // Example: a projected rise of 40 with screen scale 2 and a final bone y of 10 gives
        // heightOffset 2.
        heightOffset = (targetY - y0) / (scale * targetPosition3[1])

        check(!heightOffset.isInfinite() && !heightOffset.isNaN())

        flipScale = -Angles.sign(actor.spine.rotation)

        // Both hooks capture this command and stay until complete() clears them.
        actor.spineObject.onPreUpdate += { resetRoot(this, it) }
        actor.spineObject.onPostUpdate += { alignRoot(this, it) }
    }

    companion object {

        // Restores the root bone before the skeleton is updated
        private fun resetRoot(cmd: ZTransitionCommand, obj: SpineObject) {
            val bone = cmd.actor.spineObject.skeleton.findBone("root") ?: error("Required value was null.")
            bone.scaleX = cmd.flipScale
            bone.scaleY = 1f
            cmd.actor.spineObject.setBonePosition("root", Vector2())
        }

        // Remembers the tracked bone position and counter-scales the root by the bone's scale
        private fun alignRoot(cmd: ZTransitionCommand, obj: SpineObject) {
            val bone = cmd.actor.spineObject.skeleton.findBone(cmd.boneName) ?: error("Required value was null.")
            // A bone scale of 2 gives invScale 0.5, halving the root's scale and the offset it is
            // moved by.
            val invScale = 1f / bone.scale
            cmd.targetPosition = Vector2(bone.worldX, bone.worldY)
            val root = cmd.actor.spineObject.skeleton.findBone("root") ?: error("Required value was null.")
            root.scaleX = cmd.flipScale * invScale
            root.scaleY = invScale
            cmd.actor.spineObject.setBonePosition("root", cmd.targetPosition.copy().times(invScale))
        }
    }
}
