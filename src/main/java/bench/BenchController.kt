package bench

import ixritix.IxriTix
import landscape.LandscapeView

/**
 * The bench by the house: who sits where. Grandpa takes the left seat, grandma the right one, the
 * dog lies at its foot.
 */
class BenchController(private val view: LandscapeView) {
    /** The x offset of the actor's seat from the bench spot. */
    fun getSeatOffset(actor: IxriTix): Float = when (actor.name) {
        "grandpa" -> -45f
        "grandma" -> 45f
        "dog" -> 110f
        else -> 0f
    }
}
