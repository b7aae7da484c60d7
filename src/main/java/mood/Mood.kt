package mood

/** A villager's mood: stage 0 is neutral, 1 happy, 2 sad. */
interface Mood {
    val stage: Int
}
