/*
 * Grandpa sleds along a fixed route, always walking with sled/walk, while the prop actor acts as
 * the sled attached to his "sled" slot. doAttach waits for the prop to load, then setupSled adds
 * it to the village container and queues idle, wave and a looping idle. doStart picks one of two
 * mirrored starts, places grandpa just past a screen edge, attaches the sled and queues a walk to
 * the opposite sled spot. After that, nextCommand only resets, and doFinish detaches the sled.
 */
package village.grandpa

import ai.AnimationActor
import ixritix.IxriTix
import animal.move.ResetAction
import animal.move.GoToAction
import rs.lib.mp.spine.SpineObject
import geom.Vector2
import color.ColorMath

class SleddingScene(actor: IxriTix) : GrandpaBaseScene("grandpa_pig_sledding", actor) {

    private val sledAnims = arrayOf("sled/walk")
    /**
     * Start type 1 heads for the first entry (24) and type 0 for the last (22).
     */
    private val sledSpots = arrayOf(24, 22)

    init {
        // Spot ids in route order, from 24 to 22.
        setRoute(village().routes().byIds(listOf(24, 5, 0, 23, 1, 21, 22)))
        skeleton().setSpeedFunction { name, f -> sledSpeed(name, f) }
    }

    /**
     * sled/walk runs at the skeleton's walk step. Every other name gets Float.NaN.
     */
    private fun sledSpeed(name: String, f: Float): Float {
        return if (name == sledAnims[0]) skeleton().getWalkStep() else Float.NaN
    }

    private fun setupSled(sledActor: AnimationActor) {
        // Skipped when the village is already disposed by the time the prop finishes loading.
        if (village().disposed) return

        village().container().addChild(sledActor)
        sledSpineObject.setPlaying(true)
        // Because of i > 0, only the first of the three idles passes false as the last argument.
        // The later idles, the wave and the looping idle pass true.
        for (i in 0 until 3) {
            sledSpineObject.setAnimation(0, "sled/idle", false, i > 0)
        }
        sledSpineObject.setAnimation(0, "sled/wave", false, true)
        sledSpineObject.setAnimation(0, "sled/idle", true, true)
        // A sled hung on his slot before its prop had loaded is bound now.
        actor.refreshAttachments()
    }

    private val sledSpineObject: SpineObject
        get() = village().propActor().spine()

    /**
     * Throws IllegalStateException if the prop actor has no name. Both attach and detach use this
     * name.
     */
    private val sledActorName: String
        get() = checkNotNull(village().propActor().name)

    override fun getWalkAnimation(speed: Float, isWalk: Boolean): String {
        // Every walk uses the sled animation, whatever the speed or isWalk.
        return sledAnims[0]
    }

    override fun doFinish() {
        super.doFinish()
        props().detach(sledActorName, "sled")
    }

    override fun doStart() {
        prepare()
        val side: Int
        val targetSpot: Int
        val lookAtPoint: Vector2
        val returnPos: Float
        val targetX: Int
        // Type 0 faces side 2 toward x = 100 using the last sled spot and shifts x by -35. Type
        // 1 mirrors it.
        when (val startType = randomizer().nextInt(2)) {
            0 -> {
                lookAtPoint = Vector2(0f, 0f)
                side = 2
                targetSpot = sledSpots.last()
                returnPos = -35f
                targetX = 100
            }
            1 -> {
                lookAtPoint = Vector2(landscape().camera.width, 0f)
                side = 1
                targetSpot = sledSpots.first()
                returnPos = 35f
                targetX = -100
            }
            else -> throw Exception("Unknown start type: " + startType)
        }
        // Each of the five passes projects the current world X and Z onto the ground to set Z,
        // then sets screen X from the look-at point converted into layer coordinates. Each later
        // pass starts from where the previous one left grandpa.
        repeat(5) {
            val position = Vector2(actor.worldX, actor.worldZ)
            actor.setWorldZ(ground().project(position).toArray()[1])
            actor.setScreenX(layer().globalToLocal(lookAtPoint).toArray()[0])
        }
        // Type 0 shifts 35 left of the left edge and type 1 shifts 35 right of the right edge.
        actor.setWorldX(actor.worldX + returnPos)

        setDirection(side)
        // Walks to the chosen sled spot toward x = 100 or x = -100.
        addCommand(GoToAction(targetSpot, Vector2(targetX.toFloat(), 0f), true))
        // The sled prop hangs on grandpa's "sled" slot, drawn there, and is detached in doFinish.
        props().attach(
            "sled",
            "sled",
            1.0f,
            1.0f,
            0.0f,
            0.0f,
            0.0f,
            -5.0f,
            0.0f,
            0.0f,
            false,
            sledActorName
        )
        spineObject().setSlotColorTransform("wite", ColorMath.colorTransform(1.0f))
        spineObject().setUseCulling(false)
    }

    override fun nextCommand() {
        // Every command after the start sequence is a reset.
        addCommand(ResetAction())
    }

    override fun doAttach() {
        super.doAttach()
        val sled: AnimationActor = village().propActor()
        // setupSled runs only once the prop has loaded.
        sled.onLoaded {
            setupSled(sled)
        }

    }

    companion object {
    }

}
