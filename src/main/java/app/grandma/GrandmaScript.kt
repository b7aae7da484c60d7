/*
 * Base class for grandma's action scripts. It gives typed access to the Grandma actor and sets the
 * home door timing. Its TrackController watches the second home-out animation on track 0 and
 * resets the flip state from that animation's events. Other overrides slow walk/start, pair home
 * animations with grandma's door animations, and cut transitions out of home-out animations to
 * zero.
 */
package app.grandma

import anim.SkinSets
import character.SpineScript
import core.GameSettings
import rs.lib.mp.spine.SpineTrackEntry
import ixritix.AnimationEvent
import ixritix.IxriTix
import village.TrackControllerBase
import village.VillageActorScript

abstract class GrandmaScript(id: String, actor: IxriTix) :
    SpineScript(id, actor) {
    companion object {
    }

    private val trackController = TrackController(this)

    /**
     * The cast fails if the script is built for an actor that is not a Grandma.
     */
    val grandma: Grandma
        get() {
            return actor as Grandma
        }

    @JvmName("grandmaActor")
    fun getActor(): Grandma = grandma

    fun getGrandmaActor(): Grandma = grandma

    override val trackControllerBase: TrackController
        get() {
            return trackController
        }

    override fun getAnimationSpeed(i: Int, name: String): Float {
        // walk/start plays at 0.75 speed; other animations use the inherited speed.
        if (name == "walk/start") return 0.75f
        return super.getAnimationSpeed(i, name)
    }

    override fun getFlipAnimation(walkAnim: String, z: Boolean): String? {
        // For a home-out walk this returns "rotation/0" when z is true and no flip otherwise.
        if (walkAnim in SkinSets.Companion.getHomeOutAnimations()) return if (z) "rotation/0" else null
        return super.getFlipAnimation(walkAnim, z)
    }

    /**
     * The index is not used; the first home-in animation is always returned.
     */
    override fun getOpenHomeIn(i: Int): Pair<String, String> {
        val animation = SkinSets.Companion.getHomeInAnimations().get(0)
        return Pair(animation, "grandma/open_home_in")
    }

    override fun getOpenHomeOut(z: Boolean): Pair<String, String> {
        val animation = SkinSets.Companion.getHomeOutAnimations().get(if (z) 1 else 0)
        return Pair(animation, "grandma/open_home_out")
    }

    /**
     * Home-in plays on track 0. The door animation is queued after trackDelay, and the pair is
     * recorded only when both entries exist. The idle animation is then set on the host state.
     */
    override fun setupHomeAnimation(z: Boolean) {
        this.track = 1
        val homeIn = getOpenHomeIn()
        this.speedScale = 1f
        val entry = this.trackControllerBase.playAnimation(0, homeIn.first, false, z)
        val entry1 = this.animationHost.state().addAnimation(homeIn.second, this.trackDelay)
        if (entry != null && entry1 != null) this.trackPairs.add(Pair(entry, entry1))
        this.animationHost.state().setAnimation("idle", 1f, true)
    }

    override fun getTransitionTime(cur: String, next: String): Float {
        // A zero transition time makes the switch out of these carry and second home-out
        // animations immediate.
        if (cur == SkinSets.Companion.getHomeOutAnimations().get(1) || cur == "tracks/hand/home_out/hand_carry_right" || cur == "tracks/hand/home_out/hand_carry_left") return 0f
        return super.getTransitionTime(cur, next)
    }

    override val trackDelay: Float
        get() {
            return GameSettings.getTrackDelay()
        }

    inner class TrackController(script: VillageActorScript) : TrackControllerBase(script) {
        override fun createTrackEntry(i: Int, data: AnimationEvent): SpineTrackEntry? {
            val entry = super.createTrackEntry(i, data)
            if (i == 0 && data.getAnimationName() == SkinSets.Companion.getHomeOutAnimations().get(1) && entry != null) {
                // The flip state is reset on event type 2, and on type 5 only when the event is
                // named "flip".
                entry.setListener { _, type, _, name2 ->
                    when (type) {
                        2 -> this@GrandmaScript.applyFlipState(false)
                        5 -> if (name2 == "flip") this@GrandmaScript.applyFlipState(false)
                    }
                }
            }
            return entry
        }
    }
}
