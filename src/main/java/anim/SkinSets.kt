package anim

/**
 * The animation sets of a villager's skin: the walks that take grandma into the house and out of it.
 */
class SkinSets {
    companion object {
        private val homeInAnimations = listOf("home_in")
        // The second one ends turned round; its "flip" event (or its end) clears the flip state.
        private val homeOutAnimations = listOf("home_out", "home_out_turn")

        fun getHomeInAnimations(): List<String> = homeInAnimations

        fun getHomeOutAnimations(): List<String> = homeOutAnimations
    }
}
