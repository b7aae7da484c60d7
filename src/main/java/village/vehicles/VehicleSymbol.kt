/*
 * Base for street vehicles that carry a driver and a passenger as child figures. On spawn it picks
 * a palette colour unless one is set, and each tap changes the target speed. On tick it
 * accelerates toward that speed and moves while the move state is 0. Subclasses must set both seat
 * points in their init before any rider is attached. Riders still alive are disposed together with
 * the vehicle.
 */
package village.vehicles

import colors.CarColors
import geom.Vector2
import people.Man
import rs.lib.mp.pixi.InteractionEvent
import street.StreetLife
import symbol.StreetSymbol
import util.RandomUtil

abstract class VehicleSymbol(streetLife: StreetLife, symbolName: String) : StreetSymbol(streetLife, symbolName, 0.35f) {
    private var driverMan: Man? = null
    private var passengerMan: Man? = null
    protected lateinit var driverSitPoint: Vector2
    protected lateinit var passengerSitPoint: Vector2
    private var tapCount = 0

    override fun onSpawn() {
        super.onSpawn()
        // -1 means no colour was assigned, so a preset colour is kept.
        if (color == -1) {
            color = RandomUtil.pick(CarColors.getPalette())
        }
    }

    override fun doDispose() {
        // Riders are disposed before the parent cleanup, and already-disposed ones are skipped.
        val man = driverMan
        if (man != null && !man.isDisposed()) {
            man.dispose()
        }
        val pman = passengerMan
        if (pman != null && !pman.isDisposed()) {
            pman.dispose()
        }
        super.doDispose()
    }

    override fun doTap(e: InteractionEvent) {
        super.doTap(e)
        val speed = vx
        // Cycle the target speed: half, half, then four times the current speed
        val mod = tapCount % 3
        // The new target is based on the actual current speed vx. With vx at 0.12, taps give 0.06,
        // then 0.06, then 0.48, and the fourth tap halves again.
        targetSpeed = if (mod == 0) speed / 2 else if (mod == 1) speed / 2 else 4 * speed
        tapCount++
    }

    fun setDriverMan(man: Man) {
        // Reassigning the same figure is a no-op, so it is not disposed and added again. A
        // different earlier driver is disposed.
        if (driverMan === man) return
        if (driverMan != null) {
            driverMan!!.dispose()
        }
        driverMan = man
        // The figure is positioned at the seat before it is added as a child, which requires
        // driverSitPoint to have been initialised.
        man.setWorldX(driverSitPoint.toArray()[0])
        man.setWorldY(driverSitPoint.toArray()[1])
        addChild(man)
    }

    fun setPassengerMan(man: Man) {
        // The same rules as for the driver apply: same figure is a no-op, and a previous passenger
        // is disposed.
        if (passengerMan === man) return
        if (passengerMan != null) {
            passengerMan!!.dispose()
        }
        passengerMan = man
        man.setWorldX(passengerSitPoint.toArray()[0])
        man.setWorldY(passengerSitPoint.toArray()[1])
        addChild(man)
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        // Speed and position change only while the move state is 0.
        if (getMoveState() == 0) {
            updateSpeed(dt.toFloat(), targetSpeed, acceleration)
            move(dt.toFloat())
        }
    }
}
