package names

/** Grandpa's skeleton: home animation variants, head animations and slots. */
object SlotNames {
    /** Leaving the house: happy, sad, plain. */
    val homeOutAnimations = listOf("home_out_happy", "home_out_sad", "home_out")

    /** Going into the house: from a scene, plain, default, with the cat, with the dog, with a prop. */
    val homeInAnimations = listOf("home_in_scene", "home_in", "home_in_default", "home_in_cat", "home_in_dog", "home_in_with_prop")

    private val headAnimations = listOf("head_3_2", "head_face", "head_face_back", "head_profil")

    private val slots = listOf("man_0006_ear", "man_0006_face", "man_0007_hare", "man_0008_head_shadow", "man_0009_head_back", "body", "hands", "legs")

    fun getHeadAnimations(): List<String> = headAnimations

    /** Every slot of the skeleton. */
    fun all(): Iterable<String> = slots

    /** The slots a tint of the whole skeleton covers. */
    fun tintedSlots(): Iterable<String> = slots
}
