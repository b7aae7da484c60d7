/*
 * Configures the motorbike vehicle: width, speed range, light point, hit box, four sound names,
 * and driver and passenger seat points.
 */
package village.vehicles

import geom.Vector2
import street.StreetLife

class HarleySymbol(streetLife: StreetLife) : VehicleSymbol(streetLife, "HarleySymbol") {
    init {
        setVehicleWidth(204f)
        // With a landscape scale of 1, sitScale is 0.35, so the driver sits at (-19.95, -21) and
        // the passenger at (-29.75, -21.7).
        val sitScale = getLandscapeVectorScale() * 0.35f
        driverSitPoint = Vector2(-57 * sitScale, -60 * sitScale)
        passengerSitPoint = Vector2(-85 * sitScale, -62 * sitScale)
        setSpeedRange(0.06f, 0.15f)
        setLightPoint(48f, -83f)
        setHitSize(120f, 40f)
        soundNames = arrayOf(
            "harley-01",
            "harley-02",
            "harley-03",
            "harley-04"
        )
    }
}
