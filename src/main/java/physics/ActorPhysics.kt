package physics

import geom.Vector2
import rs.lib.mp.pixi.Path
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs

/**
 * The shape of one landscape actor in the physics engine. A convex shape is one rigid body at the
 * actor's position (the actor follows its position and angle); a rope is one body per point of the
 * actor's Path, linked by distance joints (the path's points follow the bodies). After every world
 * step the simulated positions are written back to the actor.
 */
class ActorPhysics(private val actor: LandscapeActor) {
    val bodies = ArrayList<Long>()
    private val joints = ArrayList<Long>()
    private var rope = false
    private var world: PhysicsWorld? = null

    private fun engine() = PhysicsHost.current().engine()

    private fun bind(): PhysicsWorld {
        val w = world ?: actor.landscape.physicsWorld()
        world = w
        w.add(this)
        return w
    }

    /** One rigid body: mass, drag, how much the wind pushes it, angular damping, lift per unit of wind, and a constant vertical force. */
    fun addConvexShape(mass: Float, drag: Float, windFactor: Float, angularDamping: Float, lift: Float, gravity: Float) {
        val w = bind()
        val id = engine().createBody(w.handle(), actor.worldX, actor.worldY, mass)
        val body = checkNotNull(engine().body(id))
        body.angle = actor.rotation
        body.damping = drag * 0.1f
        body.angularDamping = angularDamping
        body.windFactor = windFactor
        body.lift = lift
        body.forceY = gravity * mass
        bodies.add(id)
        rope = false
    }

    /**
     * A rope through the points of the actor's Path: [length] is shared evenly between the links,
     * [gravity] is the force on every point, [windFactor] how much the wind blows it, and with
     * [pinFirst] the first point is held by whatever sets its position. Returns the joint ids.
     */
    fun addRopeShape(length: Float, mass: Float, gravity: Vector2, windFactor: Float, hanging: Boolean, pinFirst: Boolean): Collection<Number> {
        val w = bind()
        val points = (actor.content as Path).points()
        val created = ArrayList<Long>()
        for ((i, p) in points.withIndex()) {
            val id = engine().createBody(w.handle(), actor.worldX + p.values[0], actor.worldY + p.values[1], mass)
            val body = checkNotNull(engine().body(id))
            body.windFactor = windFactor
            if (hanging) {
                body.forceX = gravity.values[0] * mass
                body.forceY = gravity.values[1] * mass
            }
            body.pinned = pinFirst && i == 0
            bodies.add(id)
        }
        val link = if (points.size > 1) length / (points.size - 1) else 0f
        for (i in 1 until points.size) {
            val id = engine().createJoint(bodies[i - 1], bodies[i], link)
            joints.add(id)
            created.add(id)
        }
        rope = true
        return created
    }

    /** Ties this actor's body [index] at [anchor] to the other actor's body [otherIndex] at [otherAnchor]. */
    fun addJointBall(other: LandscapeActor, index: Int, otherIndex: Int, anchor: Vector2, otherAnchor: Vector2) {
        val id = engine().createBallJoint(
            bodies[index], other.physicsBody[otherIndex],
            floatArrayOf(anchor.values[0], anchor.values[1]), floatArrayOf(otherAnchor.values[0], otherAnchor.values[1])
        )
        joints.add(id)
    }

    fun applyTorque(torque: Float) {
        if (bodies.isNotEmpty()) engine().applyTorque(bodies[0], torque)
    }

    /** Takes the shape out of the engine; the actor keeps its last position. */
    fun removeShape() {
        for (j in joints) engine().removeJoint(j)
        for (b in bodies) engine().removeBody(b)
        joints.clear()
        bodies.clear()
        world?.remove(this)
    }

    /** Writes the simulated positions back to the actor (called after each world step). */
    fun sync() {
        if (actor.isDisposed) {
            removeShape()
            return
        }
        if (bodies.isEmpty()) return
        if (rope) {
            val points = (actor.content as Path).points()
            for (i in points.indices) {
                val b = engine().body(bodies[i]) ?: continue
                // A new vector per point: the points may share one vector when laid out.
                points[i] = Vector2(b.x - actor.worldX, b.y - actor.worldY)
            }
        } else {
            val b = engine().body(bodies[0]) ?: return
            if (abs(b.x - actor.worldX) > 0f || abs(b.y - actor.worldY) > 0f) {
                actor.worldX = b.x
                actor.worldY = b.y
            }
            actor.rotation = b.angle
        }
    }
}
