/*
 * Configures the scooter vehicle with its size, speed range, light point, hit box, seat points,
 * acceleration and four sounds.
 */
package village.vehicles

import geom.Vector2
import street.StreetLife

class VespaSymbol(streetLife: StreetLife) : VehicleSymbol(streetLife, "VespaSymbol") {

    init {
        val landscapeVectorScale = streetLife.getLandscapeVectorScale()
        // With a landscape scale of 2, sitScale is 0.7, so the driver sits at (-21, -50.4) and the
        // passenger at (-42, -50.4).
        val sitScale = landscapeVectorScale * 0.35f
        setVehicleWidth(160f)
        setSpeedRange(0.06f, 0.15f)

        setLightPoint(42f, -91f)
        setHitSize(140f, 50f)

        driverSitPoint = Vector2(-30 * sitScale, -72 * sitScale)
        passengerSitPoint = Vector2(-60 * sitScale, -72 * sitScale)

        // Acceleration scales with the landscape vector scale, like the seat points.
        acceleration = landscapeVectorScale * 0.000100000005f
        soundNames = arrayOf(
            "vespa-01",
            "vespa-02",
            "vespa-03",
            "vespa-04"
        )
    }

    companion object
}
