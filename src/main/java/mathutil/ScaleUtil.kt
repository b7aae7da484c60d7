package mathutil

/** The scale of the scene's figures. */
object ScaleUtil {
    var value = 1f

    fun scale(): Float = value
}
