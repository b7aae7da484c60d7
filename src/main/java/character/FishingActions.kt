package character

import geom.Vector2
import ixritix.IxriTix
import landscape.LandscapeView
import rs.lib.mp.gl.actor.Actor
import script.ActionEvent

/**
 * The human villager (grandpa, grandma): an IxriTix that picks its own scripts, wears a skin and
 * carries small props in its slots. The hooks of IxriTix are offered here under the names the
 * villagers override.
 */
abstract class FishingActions(landscapeView: LandscapeView) : IxriTix(landscapeView) {

    @set:JvmName("assignSkin")
    var skin: String? = null

    private val items = HashMap<String, String>()

    fun getSkinName(): String? = skin

    fun setSkin(name: String?) {
        skin = name
        // A loaded villager wears it at once.
        if (name != null && spineObject.isLoaded) spineObject.skeleton.setSkin(name)
    }

    open fun getAnimDuration(name: String): Float = super.getAnimationDuration(name)

    override fun getAnimationDuration(animName: String): Float = getAnimDuration(animName)

    protected open fun getWalkOffset(name: String, progress: Float): Float = super.computeSpeed(name, progress)

    override fun computeSpeed(name: String, time: Float): Float = getWalkOffset(name, time)

    open fun getCurrentAnimName(): String = super.endAnimation

    override val endAnimation: String
        get() = getCurrentAnimName()

    open fun getFramePhaseOverride(): Int = super.getPhase()

    open val frameMarkPhase: Int
        get() = getFramePhaseOverride()

    override fun getPhase(): Int = frameMarkPhase

    open fun getFrameMarksOverride(): List<Int> = super.getAnimationList()

    open val frameMarks: List<Int>
        get() = getFrameMarksOverride()

    override fun getAnimationList(): List<Int> = frameMarks

    /** Picks and applies the skin when the villager is activated. */
    protected open fun applySkin() {
        skin?.let {
            spineObject.skeleton.setSkin(it)
            spineObject.skeleton.setToSetupPose()
        }
    }

    override fun onActivated() {
        applySkin()
    }

    protected open fun doStageAdded() {
    }

    protected open fun doStageRemoved() {
    }

    override fun doAdded() {
        super.doAdded()
        doStageAdded()
    }

    override fun doRemoved() {
        super.doRemoved()
        doStageRemoved()
    }

    /**
     * How long a clip takes to cover the given distance at the given walk speed: the clip length
     * scaled by distance over speed.
     */
    fun computeWalkDuration(name: String, speed: Float, distance: Float): Float {
        if (speed == 0f) return 0f
        return spineObject.state.getAnimationDuration(name) * distance / speed
    }

    /** The villager's size on screen: its own scale times the scale of its skeleton. */
    fun getScreenScale(): Float = scale * content.scale

    fun withIxriTix(lambda: (IxriTix) -> Unit) {
        loadThen(lambda)
    }

    fun runScriptWhenLoaded(script: ActionEvent) {
        runPendingScript(script)
    }

    fun startScript(script: ActionEvent) {
        runScript(script)
    }

    /** Arms the countdown to the next pick; onTick runs when it expires. */
    fun scheduleNextPick() {
        scheduleTiming()
    }

    fun isScriptActive(): Boolean = script?.isRunning == true

    fun playIdleAnimation() {
        val name = idleAnimation ?: "$baseAnimationName/0"
        trackEntries[0] = spineObject.state.setAnimation(0, name, true)
        trackAnimationNames[0] = name
    }

    fun attach(
        slot: String,
        bone: String,
        mass: Float,
        scale: Float,
        angBias: Float,
        sx: Float,
        sy: Float,
        x: Float,
        y: Float,
        mixDuration: Float,
        discardSlot: Boolean,
        actor: Actor
    ) {
        attachActor(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, actor)
    }

    fun detach(actorName: String, slot: String) {
        removeAttachment(actorName, slot)
    }

    /** Shows the prop attachment [attachmentName] in the slot [slot]. */
    fun attachItem(slot: String, attachmentName: String) {
        items[slot] = attachmentName
        spineObject.setAttachment(slot, attachmentName)
    }

    /** Shows the props the slots hold (true) or hides them (false). */
    fun setItemsVisible(visible: Boolean) {
        for ((slot, attachmentName) in items) {
            spineObject.setAttachment(slot, if (visible) attachmentName else "")
        }
    }

    /** Hides whatever prop the slot [slot] shows. */
    fun removeItem(slot: String) {
        items.remove(slot)
        spineObject.setAttachment(slot, "")
    }

    /**
     * Shows the prop [slot] in its pose [pose] ("bucket/3"), with the given skin, alpha and offset,
     * and plays the prop's pose animation on the prop's [track], laid after the body's tracks.
     */
    fun animateItem(track: Int, pose: Int, slot: String, skinName: String?, mixDuration: Float, alpha: Float, offset: Vector2) {
        val attachmentName = "$slot/$pose"
        attachItem(slot, attachmentName)
        if (skinName != null) spineObject.skeleton.setSkin(skinName)
        spineObject.setSlotColorTransform(slot, floatArrayOf(1f, 1f, 1f, alpha, 0f, 0f, 0f, 0f))
        spineObject.setBonePosition(slot, offset)
        if (spineObject.state.hasAnimation(attachmentName)) {
            spineObject.state.setAnimation(trackEntries.size + track, attachmentName, false).mixDuration = mixDuration
        }
    }
}
