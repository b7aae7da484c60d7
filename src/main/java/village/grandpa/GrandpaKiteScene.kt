/*
 * Runs a scene in which the grandpa character flies a kite. doInit builds the kite, its tether and
 * two hanging ropes as landscape actors and starts loading their textures, and doStart queues the
 * walk-out and UnrollState. While ropesAttached is true, doTick pins the tether's first body to
 * the hand bone and applies wind and a righting torque to the kite; otherwise it places the kite
 * at the hand bone. UnrollState and RollUpState share rollProgress and scale every stored joint
 * through applyJointLengths, and RollUpState also detaches the ropes and draws the kite back.
 */
package village.grandpa

import animal.move.BaseCommand
import animal.move.FinishCommand
import animal.move.GoToPointCommand
import animal.move.MoveAnimationCommand
import animal.move.TurnCommand
import color.ColorMath
import geom.Constants
import geom.Vector2
import items.ItemCommands
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.exp
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sign
import physics.PhysicsHost
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import rs.lib.mp.pixi.SpriteTreeLoadTask
import ixritix.IxriTix
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class GrandpaKiteScene(actor: IxriTix) : GrandpaBaseScene("grandpa_kite", actor) {
    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor

    /**
     * Counter advanced by dt in each reel command's update2; each command resets it in start(),
     * and both treat 5 as the end of reeling.
     */
    private var rollProgress = 0f
    /**
     * Every actor created in doInit, so doDispose can dispose them and doTick can copy the color
     * transform to them.
     */
    private val actors = ArrayList<LandscapeActor>()
    /**
     * Physics joint ids returned by addRopeShape; applyJointLengths scales each one.
     */
    private val joints = ArrayList<Number>()
    /**
     * True between addRopeShapes and removeRopeShapes; doTick uses it to choose between physics
     * and the hand bone for the kite, and addRopeShapes uses it to avoid building the ropes twice.
     */
    private var ropesAttached = false

    companion object {
        /**
         * Tilt of the held kite: PI / 4.5 is 40 degrees, with its sign set against the actor's
         * direction.
         */
        val maxAngle = PI.toFloat() / 4.5f
    }

    override val actorIndex: Int
        get() = 0

    override fun doDispose() {
        super.doDispose()
        joints.clear()
        for (a in actors) {
            a.dispose()
        }
        actors.clear()
        landscapeView().invalidate()
    }

    override fun doStart() {
        // Starting at point 1 places the actor at point 2 and shows the kite at once; any other
        // start walks out of the house and takes the kite first. Both paths end with pose 1 and
        // UnrollState.
        if (isStartPoint(1)) {
            placeAtPoint(2)
            addCommand(ShowKiteState())
        } else {
            exitHouse()
            addCommand(TurnCommand())
            addCommand(ItemCommands.TakeItem())
            addCommand(ShowKiteState())
            addCommand(ItemCommands.HoldItem())
        }
        addCommand(ItemCommands.SetPose(1))
        addCommand(UnrollState())
    }

    override fun onFinishRequested() {
        // Above depth 18 the actor walks back to point 2, reels the kite in and finishes;
        // otherwise it runs through points 9 and 3 without rolling up.
        if (positionZ() > 18f) {
            addCommand(MoveAnimationCommand("walk"))
            addCommand(GoToPointCommand(2))
            addCommand(RollUpState())
            addCommand(TurnCommand())
            addCommand(ItemCommands.PutItemAway())
            addCommand(FinishCommand())
        } else {
            addCommand(MoveAnimationCommand("run"))
            addCommand(GoToPointCommand(9))
            addCommand(GoToPointCommand(3))
        }
    }

    override fun doTick(dt: Long) {
        super.doTick(dt)

        if (ropesAttached) {
            val context = landscapeView().context
            // Wind speed times 50 becomes a horizontal wind on the physics world on every tick.
            val windV = context.windSpeed()
            val physics = PhysicsHost.current().engine()
            physics.setWind(landscape().physicsWorld().handle(), windV * 50f, 0f)

            // The tether's first body follows the hand bone, so the rope end moves with the
            // animation.
            val spike = skeleton().getBoneWorldPosition("object_l")
            physics.setBodyPosition(
                ropeActor.physicsBody[0],
                spike.coords()[0], spike.coords()[1]
            )

            // Torque pulling the kite's rotation towards +/-90 degrees
            var rot = (kiteActor.rotation + PI.toFloat()) % (2f * PI.toFloat())
            // Kotlin's % keeps the sign of the dividend, so a negative result is shifted up by 2
            // PI before rot is moved into the range -PI to PI.
            if (rot < 0f) rot += 2f * PI.toFloat()
            rot -= PI.toFloat()

            // Example: rotation PI/4 gives 5PI/4, then PI/4 after subtracting PI, then PI/2 - PI/4
            // = PI/4, so the torque is about 70.7. Rotation -PI/2 gives rot -PI/2, and the torque
            // is 0.
            val signRot = sign(rot)
            rot = signRot * (PI.toFloat() / 2f - abs(rot))

            kiteActor.applyTorque(rot * 90f)
        } else {
            // RollUpState moves the kite itself, so this snap is skipped while it runs; at other
            // times the kite sits on center_obj, tilted by maxAngle.
            if (commandQueue().currentCommandClass() != RollUpState::class) {
                val center = skeleton().getBoneWorldPosition("center_obj")

                kiteActor.worldX = center.coords()[0]
                kiteActor.worldY = center.coords()[1]
                kiteActor.worldZ = actor.worldZ
                kiteActor.rotation = maxAngle * -actor.direction.sign
            }
        }

        // Each kite actor copies the actor's color transform on every tick, so all of them are
        // tinted like the grandpa.
        for (a in actors) {
            ColorMath.copy(
                actor.content.requestColorTransform(),
                a.content.requestColorTransform()
            )
        }
    }

    /**
     * Runs only from the loader's finish signal, so until then the shapes draw with just their
     * white color.
     */
    private fun loadTextures(loader: SpriteTreeLoadTask, kiteB: Convex, ropeB: Path, rope2B: Path) {
        val container = loader.spriteTree()
        kiteB.setTexture(container.getTexture("rhomb_classic"))
        ropeB.setTexture(container.getTexture("rope1"))
        rope2B.setTexture(container.getTexture("rope2"))
    }

    /**
     * Clearing joints first keeps applyJointLengths away from the joint ids of removed shapes.
     * Resetting ropesAttached makes doTick hold the kite at the hand again.
     */
    private fun removeRopeShapes() {
        joints.clear()
        kiteActor.removeShape()
        ropeActor.removeShape()
        freeRopeActor1.removeShape()
        freeRopeActor2.removeShape()
        freeRopeActor1.setVisible(false)
        freeRopeActor2.setVisible(false)
        freeRopeActor1.setVisible(false)
        ropeActor.setVisible(false)
        ropesAttached = false
    }

    private fun addRopeShapes() {
        if (ropesAttached) return
        ropesAttached = true

        val kiteB = kiteActor.content as Convex

        kiteActor.addConvexShape(3f, 0.5f, 1f, 0.3f, -1.2f, -25f)

        val spike = skeleton().getBoneWorldPosition("object_l")

        val kitePosition = kiteActor.worldPositionXY
        // Vertex 2 is the kite's bottom tip (0, 60); rotating it by the kite's rotation and adding
        // the kite position gives the bridle point in world space.
        val bridlePoint = kitePosition.add(kiteB.vertices()[2].rotate(kiteActor.rotation))

        val segmentRopeB = ropeActor.content as Path

        // Lay the rope out on a straight line from the spike to the bridle point
        for (i in 0 until 15) {
            // i/14 runs from 0 to 1, so point 0 lies on the spike, point 7 at the midpoint and
            // point 14 on the bridle point; the path has 15 points from doInit.
            segmentRopeB.points()[i] = spike.add(
                bridlePoint.sub(spike).mul(i / 14f)
            )
        }
        ropeActor.setVisible(true)
        // The rope's joints are stored so the reel commands can shorten and lengthen them.
        joints.addAll(ropeActor.addRopeShape(segmentRopeB.length(), 0.1f, Vector2(0f, 10f), 0f, true, true))
        // Ties rope point 14 to the kite's bottom vertex.
        kiteActor.addJointBall(ropeActor, 0, 14, kiteB.vertices()[2], Vector2(0f, 0f))
        (freeRopeActor1.content as Path).points().fill(bridlePoint)
        freeRopeActor1.setVisible(true)
        // Both hanging ropes start collapsed onto the bridle point and get twice the tether's
        // length.
        joints.addAll(
            freeRopeActor1.addRopeShape(
                segmentRopeB.length() * 2f,
                0.1f, Vector2(0f, 18f), 1.3f, true
            )
        )
        // The hanging ropes attach by their point 0 to the same bottom vertex.
        kiteActor.addJointBall(freeRopeActor1, 0, 0, kiteB.vertices()[2], Vector2(0f))
        (freeRopeActor2.content as Path).points().fill(bridlePoint)
        freeRopeActor2.setVisible(true)
        joints.addAll(
            freeRopeActor2.addRopeShape(
                segmentRopeB.length() * 2f,
                0.1f, Vector2(0f, 12f), 1.3f, true
            )
        )
        kiteActor.addJointBall(freeRopeActor2, 0, 0, kiteB.vertices()[2], Vector2(0f))
    }

    /**
     * The factor is 0 when unrolling starts and 1 when the rope is fully out, and it is applied to
     * every stored joint.
     */
    private fun applyJointLengths(relDist: Float) {
        val engine = PhysicsHost.current().engine()
        for (jointId in joints) {
            engine.setJointLengthFactor(jointId.toLong(), relDist)
        }
    }

    /**
     * Reels the kite out over 5 units of rollProgress; at 2.5 the factor is 0.5. start() builds
     * the ropes with factor 0, so the rope grows from nothing.
     */
    inner class UnrollState : BaseCommand() {
        private val stateName = "unroll"
        override fun getName2() = stateName

        override fun update2(dt: Float) {
            rollProgress += dt
            val relDist = min(max(rollProgress / 5f, 0f), 1f)
            applyJointLengths(relDist)

            val isDone = rollProgress >= 5f
            // isDone is computed before waitUntil, so the command ends once rollProgress reaches
            // 5.
            waitUntil(dt) { isDone }
        }

        override fun start() {
            rollProgress = 0f
            addRopeShapes()
            applyJointLengths(0f)
            animationController().setAnimation(0, "stand", true)
        }
    }

    /**
     * Reels in with factor 1 - progress / 5, for example 0.4 at 3. At 5 the ropes are removed, and
     * the kite is then pulled to the hand until it is within 1 unit in x and y and its rotation is
     * under 1.
     */
    inner class RollUpState : BaseCommand() {
        private val stateName = "rollUp"
        override fun getName2() = stateName

        private fun isFinished(finished: Boolean): Boolean {
            return finished
        }

        override fun update2(dt: Float) {
            rollProgress += dt
            val relDist = 1f - min(max(rollProgress / 5f, 0f), 1f)
            applyJointLengths(relDist)

            if (ropesAttached && rollProgress >= 5f) {
                removeRopeShapes()
            }

            var finished = false
            if (!ropesAttached) {
                val center = skeleton().getBoneWorldPosition("center_obj")
                val kiteRotation = maxAngle * -actor.direction.sign
                // Exponential approach of the kite towards the hand
                val f = exp(-dt * 4f)
                kiteActor.worldX = center.coords()[0] + (kiteActor.worldX - center.coords()[0]) * f
                kiteActor.worldY = center.coords()[1] + (kiteActor.worldY - center.coords()[1]) * f
                kiteActor.rotation = Constants.interpolate(kiteRotation, kiteActor.rotation, f)
                finished =
                    abs(kiteActor.worldX - center.coords()[0]) < 1f
                        && abs(kiteActor.worldY - center.coords()[1]) < 1f
                        && abs(kiteActor.rotation - 0f) < 1f
            }

            // finished stays false while the ropes are still attached.
            waitUntil(dt) { isFinished(finished) }
        }

        override fun start() {
            rollProgress = 0f
            animationController().setAnimation(0, "stand", true)
        }
    }

    /**
     * Shows the kite and completes inside start(), so it takes no ticks.
     */
    inner class ShowKiteState : BaseCommand() {
        private val stateName = "showKite"
        override fun getName2() = stateName

        override fun start() {
            kiteActor.setVisible(true)
            complete()
        }
    }

    override fun doInit() {
        super.doInit()

        // A diamond 44 wide spanning y -33 to 60. Of its 93 height, 33 lies above the side
        // vertices, which gives the 11/31 used for the side UVs.
        val kitePolygon = arrayOf(
            Vector2(0f, -33f),
            Vector2(22f, 0f),
            Vector2(0f, 60f),
            Vector2(-22f, 0f)
        )

        val kiteB = Convex()
        kiteB.setColor(0xffffff)
        kiteB.setVertices(kitePolygon)
        kiteB.setUvs(arrayOf(
            Vector2(0.5f, 0f),
            Vector2(1.0f, 11f / 31f),
            Vector2(0.5f, 1f),
            Vector2(0f, 11f / 31f)
        ))
        kiteActor = LandscapeActor(landscape(), kiteB)
        actor.addChild(kiteActor)
        actors.add(kiteActor)
        kiteActor.setZOrderUpdateEnabled(true)
        kiteActor.setVisible(false)
        kiteActor.setCoordinateSpace(1)
        kiteActor.worldX = actor.worldX
        // Places the kite so its bottom vertex sits at y -300: -300 - 60 = -360.
        kiteActor.worldY = -300f - kiteB.vertices()[2].coords()[1]
        kiteActor.worldZ = actor.worldZ
        kiteActor.rotation = 0f

        // 15 points spaced 20 apart below the actor; addRopeShapes later moves them and indexes
        // them 0 to 14.
        val ropeLength = 15
        val ropePoints = ArrayList<Vector2>()
        for (i in 0 until ropeLength) {
            ropePoints.add(Vector2(actor.worldX, actor.worldY - 50 - i * 20f))
        }
        val ropeB = Path(renderContext().gl().shaders(), renderContext().textureManager())
        ropeB.setColor(0xffffff)
        ropeB.setThickness(1f)
        ropeB.setSegments(4)
        ropeB.setPoints(ropePoints.toTypedArray())
        ropeActor = LandscapeActor(landscape(), ropeB)
        actor.addChild(ropeActor)
        actors.add(ropeActor)
        ropeActor.setZOrderUpdateEnabled(true)
        ropeActor.setVisible(false)
        ropeActor.setCoordinateSpace(1)
        ropeActor.worldX = 0f
        ropeActor.worldY = 0f
        ropeActor.worldZ = actor.worldZ

        // Bridle rope of 8 points spaced 36 apart down from the kite's bottom vertex;
        // addRopeShapes refills them with the bridle point.
        val bridleLength = 8
        val bridlePoints = ArrayList<Vector2>()
        for (i in 0 until bridleLength) {
            bridlePoints.add(
                Vector2(
                    kiteActor.worldX + kiteB.vertices()[2].coords()[0],
                    kiteActor.worldY + kiteB.vertices()[2].coords()[1] + 36f * i
                )
            )
        }
        val freeRope1B = Path(
            renderContext().gl().shaders(),
            renderContext().textureManager(), true
        )
        freeRope1B.setColor(0xffffff)
        freeRope1B.setThickness(4f)
        freeRope1B.setSegments(4)
        freeRope1B.setPoints(bridlePoints.toTypedArray())
        freeRopeActor1 = LandscapeActor(landscape(), freeRope1B)
        actor.addChild(freeRopeActor1)
        actors.add(freeRopeActor1)
        freeRopeActor1.setZOrderUpdateEnabled(true)
        freeRopeActor1.setVisible(false)
        freeRopeActor1.setCoordinateSpace(1)
        freeRopeActor1.worldX = 0f
        freeRopeActor1.worldY = 0f
        freeRopeActor1.worldZ = actor.worldZ

        // The tail rope uses the same layout with a spacing of 24.
        val tailLength = 8
        val tailPoints = ArrayList<Vector2>()
        for (i in 0 until tailLength) {
            tailPoints.add(
                Vector2(
                    kiteActor.worldX + kiteB.vertices()[2].coords()[0],
                    kiteActor.worldY + kiteB.vertices()[2].coords()[1] + 24f * i
                )
            )
        }
        val freeRope2B = Path(
            renderContext().gl().shaders(),
            renderContext().textureManager(), true
        )
        freeRope2B.setColor(0xffffff)
        freeRope2B.setThickness(4f)
        freeRope2B.setSegments(4)
        freeRope2B.setPoints(tailPoints.toTypedArray())
        freeRopeActor2 = LandscapeActor(landscape(), freeRope2B)
        actor.addChild(freeRopeActor2)
        actors.add(freeRopeActor2)
        freeRopeActor2.setZOrderUpdateEnabled(true)
        freeRopeActor2.setVisible(false)
        freeRopeActor2.setCoordinateSpace(1)
        freeRopeActor2.worldX = 0f
        freeRopeActor2.worldY = 0f
        freeRopeActor2.worldZ = actor.worldZ

        // Textures load from the kite folder under the view's resource directory, and loadTextures
        // runs when the loader signals completion.
        val loader = SpriteTreeLoadTask(
            landscape().renderer(),
            "${landscapeView().resourceDir()}/kite", 4
        )
        loader.onFinishSignal.add {
            loadTextures(loader, kiteB, freeRope1B, freeRope2B)
        }
        loader.start()
    }

}
