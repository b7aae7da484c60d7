package placement

/**
 * The kind of place an animal heads for when its script picks a target.
 */
class TargetKind {
    enum class Category { NONE, TREE, BENCH, HOUSE }
}
