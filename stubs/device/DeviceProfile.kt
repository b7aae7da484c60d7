// Stands in for the host's device profile (device.DeviceProfile): frameScale 1 means the standard 30 fps frame length.
package device

object DeviceProfile {
    @JvmStatic
    var frameScale: Float = 1f
}
