// Stands in for the host street module's car colours (colors.CarColors): the palette of body colours, RGB.
package colors

object CarColors {
    private val palette = intArrayOf(0xC0392B, 0x2E86C1, 0xF1C40F, 0x27AE60, 0x1C1C1C, 0xECF0F1, 0x8E44AD, 0xD35400)

    fun getPalette(): IntArray = palette
}
