package animal.behavior

/** Body poses, in order from standing to lying on the back (poses are compared by this order). */
enum class DogPose {
    STAND, SIT, LIE, LIE_ON_PAWS, LIE_BACK
}
