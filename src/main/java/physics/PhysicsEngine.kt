package physics

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * A small 2-D point-mass engine for ropes and kites: bodies move by Verlet integration under
 * gravity, wind and torque, distance joints hold rope links (scaled by a length factor), ball
 * joints tie an anchor of one body to an anchor of another, and pinned bodies follow the positions
 * set from outside (a hand holding the rope). World y grows downwards, as on screen.
 */
class PhysicsEngine {
    class Body(var x: Float, var y: Float, val mass: Float) {
        var prevX = x
        var prevY = y
        var angle = 0f
        var angularVelocity = 0f
        var torque = 0f
        var pinned = false
        /** Force per unit of wind speed, and a constant force (gravity or lift). */
        var windFactor = 1f
        var forceX = 0f
        var forceY = 0f
        /** Upward pull per unit of wind speed (a kite's lift); negative y is up. */
        var lift = 0f
        var damping = 0.02f
        var angularDamping = 0.1f
        var world = 0L
    }

    class Joint(val a: Long, val b: Long, val length: Float) {
        var lengthFactor = 1f
        var ball = false
        var anchorA = floatArrayOf(0f, 0f)
        var anchorB = floatArrayOf(0f, 0f)
    }

    private val bodies = LinkedHashMap<Long, Body>()
    private val joints = LinkedHashMap<Long, Joint>()
    private val winds = HashMap<Long, FloatArray>()
    private var nextId = 1L

    fun createBody(world: Long, x: Float, y: Float, mass: Float): Long {
        val id = nextId++
        bodies[id] = Body(x, y, mass).also { it.world = world }
        return id
    }

    fun body(id: Long): Body? = bodies[id]

    fun removeBody(id: Long) {
        bodies.remove(id)
        joints.entries.removeAll { it.value.a == id || it.value.b == id }
    }

    fun createJoint(a: Long, b: Long, length: Float): Long {
        val id = nextId++
        joints[id] = Joint(a, b, length)
        return id
    }

    fun createBallJoint(a: Long, b: Long, anchorA: FloatArray, anchorB: FloatArray): Long {
        val id = nextId++
        joints[id] = Joint(a, b, 0f).also {
            it.ball = true
            it.anchorA = anchorA
            it.anchorB = anchorB
        }
        return id
    }

    fun removeJoint(id: Long) {
        joints.remove(id)
    }

    fun setWind(world: Long, x: Float, y: Float) {
        winds[world] = floatArrayOf(x, y)
    }

    fun wind(world: Long): FloatArray = winds[world] ?: floatArrayOf(0f, 0f)

    /** Moves a body to a point at once, with no velocity; the hand that holds a rope does this every frame. */
    fun setBodyPosition(id: Long, x: Float, y: Float) {
        val b = bodies[id] ?: return
        b.x = x
        b.y = y
        b.prevX = x
        b.prevY = y
    }

    fun setJointLengthFactor(id: Long, factor: Float) {
        joints[id]?.lengthFactor = factor
    }

    fun applyTorque(id: Long, torque: Float) {
        bodies[id]?.let { it.torque += torque }
    }

    /** Advances every body of the world by dt seconds, then satisfies the joints. */
    fun step(world: Long, dt: Float) {
        if (dt <= 0f) return
        val wind = wind(world)
        for (b in bodies.values) {
            if (b.world != world) continue
            if (b.pinned) {
                b.prevX = b.x
                b.prevY = b.y
                continue
            }
            val ax = (b.forceX + wind[0] * b.windFactor) / b.mass
            val ay = (b.forceY + wind[1] * b.windFactor + b.lift * abs(wind[0])) / b.mass
            val vx = (b.x - b.prevX) * (1f - b.damping)
            val vy = (b.y - b.prevY) * (1f - b.damping)
            b.prevX = b.x
            b.prevY = b.y
            b.x += vx + ax * dt * dt
            b.y += vy + ay * dt * dt
            b.angularVelocity = (b.angularVelocity + b.torque / b.mass * dt) * (1f - b.angularDamping)
            b.angle += b.angularVelocity * dt
            b.torque = 0f
        }
        for (i in 0 until ITERATIONS) {
            for (j in joints.values) {
                val a = bodies[j.a] ?: continue
                val b = bodies[j.b] ?: continue
                if (a.world != world) continue
                if (j.ball) solveBall(a, b, j) else solveDistance(a, b, j.length * j.lengthFactor)
            }
        }
    }

    private fun solveDistance(a: Body, b: Body, length: Float) {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val d = sqrt(dx * dx + dy * dy)
        if (d < 1e-6f) return
        val diff = (d - length) / d
        val wa = if (a.pinned) 0f else 1f / a.mass
        val wb = if (b.pinned) 0f else 1f / b.mass
        val w = wa + wb
        if (w == 0f) return
        a.x += dx * diff * wa / w
        a.y += dy * diff * wa / w
        b.x -= dx * diff * wb / w
        b.y -= dy * diff * wb / w
    }

    private fun solveBall(a: Body, b: Body, j: Joint) {
        val ax = a.x + j.anchorA[0] * cos(a.angle) - j.anchorA[1] * sin(a.angle)
        val ay = a.y + j.anchorA[0] * sin(a.angle) + j.anchorA[1] * cos(a.angle)
        val bx = b.x + j.anchorB[0] * cos(b.angle) - j.anchorB[1] * sin(b.angle)
        val by = b.y + j.anchorB[0] * sin(b.angle) + j.anchorB[1] * cos(b.angle)
        val wa = if (a.pinned) 0f else 1f / a.mass
        val wb = if (b.pinned) 0f else 1f / b.mass
        val w = wa + wb
        if (w == 0f) return
        a.x += (bx - ax) * wa / w
        a.y += (by - ay) * wa / w
        b.x -= (bx - ax) * wb / w
        b.y -= (by - ay) * wb / w
    }

    companion object {
        private const val ITERATIONS = 8
    }
}
