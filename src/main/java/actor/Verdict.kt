package actor

/** A script's answer to a requested activity: take it (PASS) or not (REJECT). */
enum class Verdict {
    PASS, REJECT
}
