package village.life

import geom.Vector2
import ixritix.IxriTix
import math.Transform
import kotlin.math.exp

/**
 * The body's velocity, stored relative to maxSpeed (x, y, z), applied to the body every frame
 * while enabled. moveTo eases it toward a target in pixels per second.
 */
class Motion(private val actor: IxriTix) {
    /** The velocity relative to maxSpeed. */
    @get:JvmName("velocityValue")
    val velocity = Transform()
    fun getVelocity(): Transform = velocity
    val transform: Transform
        get() = velocity
    val values: FloatArray
        get() = velocity.values
    var maxSpeed: Float = actor.getRunStep()
    var enabled = true
    @set:JvmName("assignInertiaMode")
    var inertiaMode: IxriTix.InertiaMode
        get() = actor.inertiaMode
        set(value) {
            actor.inertiaMode = value
        }
    /** The velocity's loss per second (0: none). */
    var friction = 0f
    /** The body turns to face the way it moves. */
    var autoTurn = false
    var flag: Boolean
        get() = autoTurn
        set(value) {
            autoTurn = value
        }

    fun length(): Float = maxSpeed

    fun isMoving(): Boolean = enabled && (values[0] != 0f || values[1] != 0f || values[2] != 0f)

    /** The rate moves ease at. */
    fun getSpeed(): Float = maxSpeed

    fun setInertia(mode: IxriTix.InertiaMode) {
        inertiaMode = mode
    }

    fun setInertiaMode(mode: IxriTix.InertiaMode) = setInertia(mode)

    fun setMode(mode: IxriTix.InertiaMode) = setInertia(mode)

    /** Eases the velocity toward target (x, z in px/s) at rate per second. */
    fun moveTo(target: Vector2, rate: Float, dt: Float) {
        ease(target[0], 0f, target[1], rate, dt)
    }

    fun moveBy(target: Vector2, rate: Float, dt: Float) = moveTo(target, rate, dt)

    fun moveTowards(target: Transform, rate: Float, dt: Float) {
        ease(target.x, target.y, target.z, rate, dt)
    }

    private fun ease(x: Float, y: Float, z: Float, rate: Float, dt: Float) {
        val s = if (maxSpeed > 0f) 1f / maxSpeed else 0f
        val k = if (inertiaMode == IxriTix.InertiaMode.NO_INERTIA) 1f else 1f - exp(-rate * dt)
        values[0] += (x * s - values[0]) * k
        values[1] += (y * s - values[1]) * k
        values[2] += (z * s - values[2]) * k
    }

    fun stop() {
        velocity.set(0f, 0f, 0f)
        apply()
    }

    /** One frame: friction slows the velocity, then the body gets it. */
    fun step(dt: Float) {
        if (friction > 0f) {
            val k = exp(-friction * dt)
            for (i in 0..2) values[i] *= k
        }
        apply()
    }

    /** Hands the velocity to the body, which moves by it every frame. */
    fun apply() {
        val on = if (enabled) maxSpeed else 0f
        actor.vx = values[0] * on
        actor.vy = values[1] * on
        actor.vz = values[2] * on
        if (autoTurn && enabled && values[0] != 0f) actor.facing = if (values[0] < 0f) 1 else 2
    }
}
