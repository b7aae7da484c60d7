// Stands in for the host street module's road symbol (symbol.StreetSymbol): a vehicle or walker that spawns at the
// start of the road with a speed from its range, changes speed towards a target, moves along and leaves at the end.
package symbol

import rs.core.log
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.InteractionEvent
import street.StreetLife
import kotlin.random.Random

abstract class StreetSymbol(val streetLife: StreetLife, symbolName: String, symbolScale: Float) : Actor() {
    var color = -1
    var vx = 0f
    var targetSpeed = 0f
    var acceleration = streetLife.getLandscapeVectorScale() * 0.00005f
    var soundNames: Array<String> = emptyArray()
    var lastSound: String? = null
        private set
    var vehicleWidth = 0f
        private set
    private var minSpeed = 0f
    private var maxSpeed = 0f
    private var moveState = MOVE_IDLE
    var lightX = 0f
        private set
    var lightY = 0f
        private set
    var hitWidth = 0f
        private set
    var hitHeight = 0f
        private set

    init {
        setName(symbolName)
        scale = symbolScale
        isInteractive = true
        onTap.add { doTap(InteractionEvent(this)) }
    }

    fun getLandscapeVectorScale(): Float = streetLife.getLandscapeVectorScale()

    fun setVehicleWidth(value: Float) {
        vehicleWidth = value
    }

    fun setSpeedRange(min: Float, max: Float) {
        minSpeed = min
        maxSpeed = max
    }

    fun setLightPoint(x: Float, y: Float) {
        lightX = x
        lightY = y
    }

    fun setHitSize(w: Float, h: Float) {
        hitWidth = w
        hitHeight = h
    }

    fun getMoveState(): Int = moveState

    /** Puts the symbol at the start of the road with a speed from its range, then lets the subclass dress it. */
    fun spawn() {
        vx = (minSpeed + Random.nextFloat() * (maxSpeed - minSpeed)) * getLandscapeVectorScale()
        targetSpeed = vx
        x = -vehicleWidth * scale
        moveState = MOVE_ON_ROAD
        onSpawn()
        log("street: $name spawned, color #%06x, vx %.3f, riders %d".format(color, vx, numChildren - 1))
    }

    open fun onSpawn() {
    }

    /** A tap sounds the vehicle. */
    open fun doTap(e: InteractionEvent) {
        if (soundNames.isNotEmpty()) lastSound = soundNames[Random.nextInt(soundNames.size)]
    }

    fun updateSpeed(dt: Float, target: Float, accel: Float) {
        vx = if (vx < target) minOf(target, vx + accel * dt) else maxOf(target, vx - accel * dt)
    }

    fun move(dt: Float) {
        x += vx * dt
        if (x > streetLife.roadLength + vehicleWidth * scale) moveState = MOVE_GONE
    }

    companion object {
        const val MOVE_ON_ROAD = 0
        const val MOVE_IDLE = 1
        const val MOVE_GONE = 2
    }
}
