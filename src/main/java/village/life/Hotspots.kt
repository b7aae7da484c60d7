package village.life

/**
 * The milk bowl by the porch: grandma takes it out and fills it, the cat drinks from it. amount
 * runs from 1 (full) down to 0 (empty); occupied is set while the cat drinks.
 */
class Hotspots(private val life: VillageLifePart) {
    private var out = false
    private var occupied = false
    var amount: Float = 0f

    /** The bowl is out and can take a drinker. */
    val isReady: Boolean
        get() = out

    /** Takes the bowl out, filled. */
    fun show() {
        out = true
        amount = 1f
    }

    fun isOut(): Boolean = out

    fun isBusy(): Boolean = occupied

    fun setOccupied(value: Boolean) {
        occupied = value
    }

    fun hasMilk(): Boolean = out && amount > 0f

    fun dispose() {
        out = false
        occupied = false
        amount = 0f
    }

    companion object {
        /** How far in front of the bowl's spot a drinker stands. */
        fun zOffset(): Float = 12f
    }
}
