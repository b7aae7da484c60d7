package village.location

/**
 * Where an animal is in the village: the kind of place it stands at (bench, tree, backyard) and
 * the type of level it walks on (yard or road).
 */
class Location {
    enum class Kind { UNDEF, BENCH, TREE, BACKYARD }

    enum class Type { YARD, ROAD }
}
