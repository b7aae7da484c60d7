package range

/** Whole numbers from min to max, both included. */
class Range(val min: Int, val max: Int)
