package village.life

/** Which of the two villagers owns something. */
enum class HumanKind {
    GRANDPA,
    GRANDMA
}
