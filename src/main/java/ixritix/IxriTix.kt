/*
 * A landscape actor whose body is a Spine skeleton: startLoad loads the skeleton archive once,
 * either from packaged assets or through a download task, then on the thread controller copies it
 * into the actor's own SpineObject, resizes the actor, and only after that marks it loaded and
 * dispatches changeEvent. Around that body it keeps a current and a pending activity string,
 * derives a walking speed from the clip on track 0, and attaches other actors' skeletons to its
 * slots. Attachments wait in attachmentMap until the other actor's texture is ready. runScript
 * runs one ActionEvent at a time, and a script that ends by itself arms a random countdown
 * (pendingTiming) that tick turns into an onTick call.
 */
package ixritix

import app.DebugSettings
import app.DirectionUtil
import landscapecontext.LandscapeContextDelta
import geom.Vector2
import landscape.LandscapeView
import landscape.SpineDownloadForLandscapeTask
import rs.core.event.Event
import rs.core.event.Signal
import rs.core.log
import rs.core.task.Task
import rs.lib.mp.gl.actor.Actor
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.DisplayObjectContainer
import rs.lib.mp.pixi.Overlay
import rs.lib.mp.pixi.Rectangle
import rs.lib.mp.spine.SpineLoadTask
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import scene.Viewport
import script.ActionEvent
import time.Clock
import time.TimerUtil
import util.NameHash
import yo.lib.mp.gl.landscape.actor.LandscapeActor
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.roundToInt
import kotlin.random.Random
import kotlin.random.nextLong

/**
 * Inside this package DogBehaviour is IxriTix itself, so the casts and checks against DogBehaviour
 * below test for an IxriTix.
 */
typealias DogBehaviour = IxriTix

/**
 * The secondary constructor supplies a new, empty SpineObject built from the view's renderer and
 * the landscape's spine manager; loading later copies the archive into that same object.
 */
open class IxriTix(landscapeView: LandscapeView, private val body: DisplayObject) : LandscapeActor(landscapeView, body) {
    constructor(landscapeView: LandscapeView) : this(landscapeView, SpineObject(landscapeView.renderer, landscapeView.landscape.spineManager))

    /**
     * Settings for hanging another actor's skeleton on one of this skeleton's slots, passed
     * unchanged to attachSkeletonToSlot; obj stays null until that attach has been made, and
     * refreshAttachments retries only entries whose obj is null.
     */
    data class Attachment(
        var slot: String,
        var bone: String,
        val mass: Float,
        val scale: Float,
        val angBias: Float,
        val sx: Float,
        val sy: Float,
        val x: Float,
        val y: Float,
        val mixDuration: Float,
        val discardSlot: Boolean,
        var obj: SpineObject?
    )

    enum class DirectionMode { BY_DIRECTION, BY_ANIMATION }

    enum class InertiaMode { INERTIA, NO_INERTIA }

    /** Whether the body's moves ease in and out (INERTIA) or change speed at once. */
    var inertiaMode = InertiaMode.INERTIA

    /**
     * Consulted first by computeSpeed with the clip name and its progress; a NaN result means "no
     * opinion" and falls through to the built-in rules.
     */
    @set:JvmName("assignSpeedFunction")
    var speedFunction: ((String, Float) -> Float)? = null

    @get:JvmName("currentActivityValue")
    var currentActivity: String? = null
        private set
    @get:JvmName("pendingActivityValue") @set:JvmName("assignPendingActivity")
    var pendingActivity: String? = null
        private set
    private var initialized: Boolean = false
    private var flipRequested: Boolean = false
    /**
     * Always 0 here; getPhase returns it, and a subclass overriding getPhase shifts the frame
     * marks read by getFrameState.
     */
    private val phase: Int = 0
    /**
     * Countdown armed by scheduleTiming and polled in tick; null means no pick is armed.
     */
    private var pendingTiming: TimerUtil.Countdown? = null

    private var ownerIndex: Int = 0

    private var traceEnabled = false
    private var loaded = false
    @set:JvmName("assignIdleAnimation")
    var idleAnimation: String? = null
    private var loadTask: Task? = null
    private var overlay: Overlay? = null
    private var pivotRequested: Boolean = false
    private var objectAlpha: Float = 0f

    private val changeEvent = Signal()
    @set:JvmName("assignAssetName")
    var assetName: String = ""
    @get:JvmName("assetSourceValue") @set:JvmName("assignAssetSource")
    var assetSource: String = ""
    @set:JvmName("assignSkinNames")
    var skinNames: Array<String> = arrayOf()
    /**
     * Acts only on a real change: value 1 flips the body horizontally, any other value unflips it.
     */
    @get:JvmName("facingValue") @set:JvmName("assignFacing")
    var facing: Int = 2
        set(value) {
            if (field == value) return
            field = value
            setFlipX(value == 1)
        }
    private var colorEnabled = true

    private val attachmentMap = HashMap<String, Attachment>()

    @get:JvmName("speedScaleValue") @set:JvmName("assignSpeedScale")
    var speedScale: Float = 1f
    @get:JvmName("baseAnimationNameValue") @set:JvmName("assignBaseAnimationName")
    var baseAnimationName: String = "walk"
    private var hasTurnAnimation: Boolean = false
    private var hasFortyFiveAnimation: Boolean = false

    @get:JvmName("walkStepValue") @set:JvmName("assignWalkStep")
    var walkStep: Float = 100f
    private var runStep: Float = 200f
    private var idleSpeed: Float = 50f
    @get:JvmName("turnSpeedValue") @set:JvmName("assignTurnSpeed")
    var turnSpeed: Float = 35f
    @get:JvmName("stopSpeedValue") @set:JvmName("assignStopSpeed")
    var stopSpeed: Float = 20f
    @get:JvmName("standDistanceValue") @set:JvmName("assignStandDistance")
    var standDistance: Float = 20f
    private var movementMode: DirectionMode = DirectionMode.BY_DIRECTION

    /**
     * Indexed by Spine track number; getFirstTrackEntry requires slot 0 to be filled.
     */
    @get:JvmName("trackEntriesValue")
    val trackEntries = arrayOfNulls<SpineTrackEntry>(5)
    @get:JvmName("slotAttachmentNamesValue")
    val trackAnimationNames = arrayOf("", "", "", "", "")

    private val animationList: List<Int> = emptyList()

    /**
     * Inclusive bounds in milliseconds for the random wait before the next onTick, e.g.
     * 20000..30000 gives a wait of 20 to 30 seconds; createTiming reads it outside debug mode
     * unless the context mode is 4.
     */
    private var timeRange: LongRange = if (DebugSettings.isEnabled) LongRange(8000L, 8001L) else LongRange(20000L, 30000L)
    /**
     * Used instead of timeRange while the landscape context mode is 4.
     */
    private var fallbackTimeRange = LongRange(20000L, 30000L)

    init {
        setInteractive(true)
        setZOrderUpdateEnabled(true)
    }

    /**
     * Progress is trackTime divided by trackDuration, e.g. 0.5 s into a 2 s clip gives 0.25; with
     * no clip on track 0, or a clip without a name, the speed is 0.
     */
    fun getCurrentSpeed(): Float {
        val track = spineObject.state.getCurrent(0) ?: return 0f
        val animationName = track.getAnimationName() ?: return 0f
        return computeSpeed(animationName, track.getTrackTime() / track.getTrackDuration())
    }

    open fun getAnimationDuration(animName: String): Float {
        return 0f
    }

    /**
     * Checked in order: the speed function, then a "/turn" suffix and the stop clips (both 0),
     * then names neither starting with "walk" nor equal to baseAnimation: "run…" gives runStep
     * without speedScale, "rotation/45" and "rotation/from_45" give abs(time − 0.5) × 2, so 1 at
     * either end and 0 halfway (time 0.25 gives 0.5), and anything else gives 0. Walk clips give
     * walkStep × speedScale, e.g. 100 × 1.5 = 150.
     */
    protected open fun computeSpeed(name: String, time: Float): Float {
        val function = speedFunction

        if (function != null) {
            val result = function(name, time)
            if (!result.isNaN()) {
                return result
            }
        }

        if (name.endsWith("/turn")) {
            return 0f
        }

        // These come before the walk rule, so with base "walk" a clip named "walk/end" yields 0
        // although it starts with "walk".
        val stopAnimations = listOf("$baseAnimationName/end", "$baseAnimationName/finish", "$baseAnimationName/stop", "rotation/0")
        if (stopAnimations.contains(name)) {
            return 0f
        }
        if (!(name.startsWith("walk")) && name != baseAnimation) {
            if (name.startsWith("run")) {
                return runStep
            }
            if (listOf("rotation/45", "rotation/from_45").contains(name)) {
                return abs(time - 0.5f) * 2f
            }
            return 0f
        }
        return walkStep * speedScale
    }

    protected open fun isRequestHandled(request: String): Boolean {
        return false
    }

    /**
     * True when the activity is either the one running or the one waiting to start.
     */
    fun isActivity(activity: String): Boolean {
        return this.currentActivity == activity || this.pendingActivity == activity
    }

    open val baseAnimation: String
        get() = baseAnimationName

    open val endAnimation: String
        get() = "$baseAnimationName/end"

    protected open fun onReady() {}

    open fun onAnimationEvent(trackIndex: Int, data: AnimationEvent, trackEntry: SpineTrackEntry) {
    }

    @get:JvmName("spineObjectValue")
    val spineObject: SpineObject
        get() = content as SpineObject

    fun getSpineObject(): SpineObject = spineObject

    fun getChangeEvent(): Signal = changeEvent

    /**
     * Each listener added here is removed again in doRemoved, so the two must stay paired.
     */
    override fun doAdded() {
        super.doAdded()
        spineObject.setPlaying(isPlay)
        landscapeView.context.onChange.add(::onLandscapeContextChange)
        updateColorTransform()
        DebugSettings.showPivots.add(::onPivotOptionChange)
    }

    override fun doDispose() {
        super.doDispose()
        // The script ends with its actor; the host clock would go on ticking it.
        cancelScripts()
        loadTask?.cancel()
        loadTask = null
    }

    override fun doPlayChange(play: Boolean) {
        // Guards the cast in spineObject, which would throw for any other content.
        if (content !is SpineObject) return
        spineObject.setPlaying(isPlay)
    }

    override fun doRemoved() {
        super.doRemoved()
        landscapeView.context.onChange.remove(::onLandscapeContextChange)
        DebugSettings.showPivots.remove(::onPivotOptionChange)
    }

    /**
     * Colours are redone only for full changes or light changes.
     */
    private fun onLandscapeContextChange(e: Event?) {
        val delta = e?.data as LandscapeContextDelta
        if (delta.all || delta.light) {
            updateColorTransform()
        }
    }

    private fun onPivotOptionChange(value: Boolean) {
        updatePivotAttachment()
    }

    /**
     * The depth in metres is worldZ / pixelsPerMeter, e.g. z 600 at 30 px per metre gives 20 m,
     * and the context tints the skeleton by that distance.
     */
    open fun updateColorTransform() {
        if (!colorEnabled) return
        val metrics = landscapeView.metrics
        val distance = getWorldZ() / metrics.pixelsPerMeter
        val colorMatrix = content.requestColorTransform()
        landscapeView.context.applyDistanceColorTransform(colorMatrix, distance)
        content.applyColorTransform()
    }

    open fun resetOwnerIndex() {
        ownerIndex = 0
    }

    /**
     * Returns 0 when there are no frame marks, 1 when the current frame of track 0 lies
     * outside the marked range (shifted by the phase), otherwise 2.
     */
    open fun getFrameState(): Int {
        if (getAnimationList().isEmpty()) {
            return 0
        }

        val trackEntry = getFirstTrackEntry()
        val duration = trackEntry.getTrackDuration()
        val progress = trackEntry.getTrackTime() % duration
        // Example: a 2 s clip at track time 2.5 s gives progress 0.5 s and frame 15 at 30 frames
        // per second, while totalFrames = floor(60) + 1 = 61.
        val frame = (progress * 30f).toInt()
        val totalFrames: Int = floor(duration * 30f).roundToInt() + 1
        val frames = getAnimationList().toMutableList()
        // Marks are shifted by the phase and wrapped by totalFrames; only the first two values are
        // read, so a non-empty list needs at least two.
        frames.forEachIndexed { index, _ ->
            frames[index] = (frames[index] + getPhase()) % totalFrames
        }

        // Marks [10, 20]: frame 15 gives 2 and frame 25 gives 1. Reversed marks wrap past the
        // clip's end: with [50, 5], frame 30 gives 1 and frame 55 gives 2.
        if (frames[0] < frames[1]) {
            if (frame > frames[1] || frames[0] > frame) {
                return 1
            }
        } else {
            if (frame < frames[0] && frames[1] < frame) {
                return 1
            }
        }
        return 2
    }

    open fun getPhase(): Int {
        return phase
    }

    fun isTraceEnabled(): Boolean {
        return traceEnabled
    }

    fun getFacing(): Int {
        return facing
    }

    /** 0: sorted among the actors by depth; 1: a decal on the ground, left out of the depth sorting. */
    fun setRenderMode(mode: Int) {
        // Any mode other than 0 turns depth sorting off.
        isZOrderUpdateEnabled = mode == 0
    }

    fun setFacing(value: Int) {
        facing = value
    }

    fun getRunStep(): Float {
        return runStep
    }

    fun setRunStep(value: Float) {
        runStep = value
    }

    fun setBaseAnimationName(value: String) {
        baseAnimationName = value
    }

    fun getStandDistance(): Float {
        return standDistance
    }

    fun getBaseAnimationName(): String {
        return baseAnimationName
    }

    fun getSpeedScale(): Float {
        return speedScale
    }

    fun setSpeedScale(value: Float) {
        speedScale = value
    }

    fun setInitialized(value: Boolean) {
        initialized = value
    }

    fun isFlipRequested(): Boolean {
        return flipRequested
    }

    fun setFlipRequested(value: Boolean) {
        flipRequested = value
    }

    protected fun setOwnerIndex(value: Int) {
        ownerIndex = value
    }

    fun getMovementMode(): DirectionMode {
        return movementMode
    }

    fun setMovementMode(value: DirectionMode) {
        movementMode = value
    }

    fun setIdleAnimation(value: String?) {
        idleAnimation = value
    }

    fun getOverlay(): Overlay? {
        return overlay
    }

    fun setOverlay(value: Overlay?) {
        overlay = value
    }

    fun getObjectAlpha(): Float {
        return objectAlpha
    }

    fun setObjectAlpha(value: Float) {
        objectAlpha = value
    }

    fun isTurnAnimationAvailable(): Boolean {
        return hasTurnAnimation
    }

    fun is45AnimationAvailable(): Boolean {
        return hasFortyFiveAnimation
    }

    fun getWalkStep(): Float {
        return walkStep
    }

    fun setWalkStep(value: Float) {
        walkStep = value
    }

    fun getIdleSpeed(): Float {
        return idleSpeed
    }

    fun setIdleSpeed(value: Float) {
        idleSpeed = value
    }

    fun getTurnSpeed(): Float {
        return turnSpeed
    }

    fun setTurnSpeed(value: Float) {
        turnSpeed = value
    }

    fun getStopSpeed(): Float {
        return stopSpeed
    }

    fun setStopSpeed(value: Float) {
        stopSpeed = value
    }

    fun setStandDistance(value: Float) {
        standDistance = value
    }

    fun getAssetSource(): String {
        return assetSource
    }

    fun setAssetSource(value: String) {
        assetSource = value
    }

    fun setAssetName(value: String) {
        assetName = value
    }

    fun setSkinNames(value: Array<String>) {
        skinNames = value
    }

    fun setColorEnabled(value: Boolean) {
        colorEnabled = value
    }

    /**
     * Throws IllegalStateException when nothing plays on track 0.
     */
    fun getFirstTrackEntry(): SpineTrackEntry {
        return checkNotNull(trackEntries[0])
    }

    fun getAttachmentMap(): HashMap<String, Attachment> {
        return attachmentMap
    }

    /**
     * The slot and the map key are given separately, so the caller must pass the pair used when
     * attaching.
     */
    fun removeAttachment(actorName: String, slot: String) {
        spineObject.removeSkeletonFromSlot(slot)
        attachmentMap.remove(actorName)
    }

    /**
     * For each entry not yet attached, the child of the same parent whose name hash matches the
     * map key is looked up. Entries whose actor is missing or whose texture is not ready are
     * skipped and retried on a later call. The parent must be a DisplayObjectContainer and the
     * child an IxriTix, or the cast or check throws.
     */
    fun refreshAttachments() {
        for (entry in attachmentMap.entries) {
            if (entry.value.obj != null) continue

            var skeletonActor: DisplayObject? = null
            val parent = parent as DisplayObjectContainer
            val childName = entry.key
            val nameHash = NameHash.of(childName)
            for (child in parent.children) {
                if (child.nameHash == nameHash) {
                    skeletonActor = child
                    break
                }
            }

            if (skeletonActor == null || !isTextureReady(skeletonActor)) continue

            check(skeletonActor is DogBehaviour)
            val targetSkeleton = skeletonActor.spineObject
            val attachment = entry.value
            spineObject.attachSkeletonToSlot(
                attachment.slot,
                attachment.bone,
                attachment.mass,
                attachment.scale,
                attachment.angBias,
                attachment.sx,
                attachment.sy,
                attachment.x,
                attachment.y,
                attachment.mixDuration,
                attachment.discardSlot,
                targetSkeleton
            )
            // Marks the entry done, so later refreshes leave it alone.
            attachment.obj = targetSkeleton
        }
    }

    fun addAttachment(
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
        actorName: String
    ) {
        // Keyed by actor name, so a second attachment for the same actor replaces the first; the
        // attach is then tried at once.
        attachmentMap[actorName] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, null)
        refreshAttachments()
    }

    /**
     * Attaches at once when the other actor's texture is ready, otherwise stores the entry with
     * obj null for refreshAttachments to finish. The actor's name must be a String, and the actor
     * must be an IxriTix, or the cast or check throws.
     */
    fun attachActor(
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
        val actorName = actor.name as String
        val textureReady = isTextureReady(actor)
        val targetSkeleton: SpineObject?
        if (textureReady) {
            val dogBehaviour = checkNotNull(actor as? DogBehaviour)
            targetSkeleton = dogBehaviour.spineObject
            spineObject.attachSkeletonToSlot(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, targetSkeleton)
        } else {
            targetSkeleton = null
        }
        attachmentMap[actorName] = Attachment(slot, bone, mass, scale, angBias, sx, sy, x, y, mixDuration, discardSlot, targetSkeleton)
    }

    fun getDirectedBonePosition(name: String): Vector2 {
        val point = getScaledBonePosition(name)
        // The x offset is multiplied by DirectionUtil.sign(direction), so it follows the actor's
        // direction; y is left as it is.
        point.values[0] *= DirectionUtil.sign(direction)
        return point
    }

    fun getScaledBonePosition(name: String): Vector2 {
        return spineObject.getBonePosition(name).mul(scale)
    }

    fun getBoneWorldPosition(name: String): Vector2 {
        // World position of a bone: the scaled, directed offset plus the actor's world position.
        return getDirectedBonePosition(name).add(worldPositionXY)
    }

    fun loadThen(lambda: ((DogBehaviour) -> Unit)?): Task {
        // The callback runs after the copy: finishLoad skips disposed actors, else sets loaded and
        // dispatches changeEvent before calling the lambda with this actor.
        return startLoad { finishLoad(this, lambda) }
    }

    private fun finishLoad(behaviour: DogBehaviour, lambda: ((DogBehaviour) -> Unit)?) {
        if (behaviour.isDisposed) return
        behaviour.loaded = true
        behaviour.changeEvent.dispatch(behaviour)
        lambda?.invoke(behaviour)
    }

    private fun startLoad(lambda: () -> Unit): Task {
        // Must run on the renderer thread; checkThread enforces that.
        landscape.renderer.threadController.checkThread()

        // Only one load runs per behaviour. Later calls share the stored task and get the callback
        // at once when loaded, else after the copy that the first call posts once that task
        // finishes; a failed or cancelled load never gets there.
        val currentLoadTask = loadTask
        if (currentLoadTask != null) {
            val afterCopy = { landscape.getThreadController().post { if (loaded) lambda() } }
            if (loaded) {
                lambda()
            } else if (currentLoadTask.isFinished) {
                afterCopy()
            } else {
                currentLoadTask.onFinishSignal.add { afterCopy() }
            }
            return currentLoadTask
        }

        val fileName = landscape.dirUrl + "/" + assetName + ".zip"
        val isAsset = fileName.startsWith("assets://")

        val task: Task = if (isAsset) {
            SpineLoadTask(
                landscape.renderer,
                landscape.spineManager,
                fileName,
                assetSource,
                skinNames
            )
        } else {
            SpineDownloadForLandscapeTask(landscape, assetSource, skinNames, fileName, 0)
        }

        task.setOnFinishCallbackFun { invokeCallback(task, isAsset, lambda) }
        task.start()
        loadTask = task
        return task
    }

    private fun invokeCallback(task: Task, isAsset: Boolean, lambda: () -> Unit) {
        // A cancelled or failed load, or one without an object, ends here, so loaded stays false
        // and callbacks waiting in startLoad never run.
        if (task.isCancelled() || !task.isSuccess()) return

        val loadedSpineObject = if (isAsset) {
            (task as SpineLoadTask).getObj()
        } else {
            (task as SpineDownloadForLandscapeTask).getObj()
        }

        if (loadedSpineObject != null) {
            // The copy is posted to the thread controller rather than done inside the finish
            // callback.
            landscape.getThreadController().post {
                applySpineObject(loadedSpineObject, lambda)
            }
        }
    }

    /**
     * Copies into the existing SpineObject, so the actor's content stays the same display object;
     * updateSize runs before the lambda, so callers see the new size.
     */
    private fun applySpineObject(loadedSpineObject: SpineObject, lambda: () -> Unit) {
        val currentSpineObject = spineObject
        currentSpineObject.copyFrom(loadedSpineObject)
        currentSpineObject.setScale(1.0001f)
        currentSpineObject.setPlaying(true)
        setZOrderUpdateEnabled(true)
        updateSize()
        lambda()
    }

    /**
     * Checks the skeleton's own isLoaded rather than the loaded flag; when it is set, the lambda
     * runs at once and no task is returned.
     */
    fun runWhenLoaded(lambda: (DogBehaviour) -> Unit): Task? {
        if (spineObject.isLoaded) {
            lambda(this)
            return null
        }
        return loadThen(lambda)
    }

    protected open fun onActivated() {
    }

    /**
     * Order matters: tracks are cleared and the ground tint applied before the onActivated hook;
     * initialized becomes true only after that hook, and onReady runs last, with the walk-clip
     * flags and the pivot marker already updated.
     */
    fun activate() {
        spineObject.setPlaying(true)
        spineObject.setUseCulling(true)
        spineObject.onPostUpdate.removeAll()
        clearAllTracks()
        val colorMatrix = spineObject.requestColorTransform()
        landscapeView.context.applyDistanceColorTransform(colorMatrix, getDistanceMeters(), "ground")
        spineObject.applyColorTransform()
        vx = 0f
        setZOrderUpdateEnabled(true)
        setVisible(true)
        onActivated()
        initialized = true
        flipRequested = false
        updateWalkAnimFlags()
        updatePivotAttachment()
        onReady()
    }

    fun scheduleTiming() {
        if (isDisposed) return
        // Replaces any countdown already armed.
        pendingTiming = createTiming()
    }

    protected open fun onTick(deltaSeconds: Float) {
    }

    override fun tick(dt: Long) {
        super.tick(dt)
        val timing = pendingTiming
        if (timing == null || !timing.isExpired()) return
        // Cleared before onTick, so onTick may arm a new countdown; the argument is the wait in
        // seconds, e.g. 25000 ms gives 25.
        pendingTiming = null
        onTick(timing.delay / 1000f)
    }

    private fun createTiming(): TimerUtil.Countdown {
        // Debug mode always waits 1 s and ignores both ranges.
        if (DebugSettings.isEnabled) {
            return TimerUtil.Countdown(1000L)
        }
        return if (landscape.context.mode == 4) {
            TimerUtil.Countdown(Random.nextLong(fallbackTimeRange))
        } else {
            TimerUtil.Countdown(Random.nextLong(timeRange))
        }
    }

    protected fun setTimeRange(range: LongRange) {
        timeRange = range
    }

    fun isInitialized(): Boolean {
        return initialized
    }

    fun processRequest(request: String): Boolean {
        // The base isRequestHandled refuses everything, so only subclasses accept requests.
        if (isRequestHandled(request)) {
            return true
        }
        return false
    }

    fun runPendingScript(script: ActionEvent) {
        // The script waits for the skeleton to load, and it is dropped if the actor is disposed by
        // then.
        loadThen { _ ->
            if (isDisposed) return@loadThen
            runScript(script)
        }
    }

    fun setSpeedFunction(value: ((String, Float) -> Float)?) {
        speedFunction = value
    }

    private fun measureBounds(): Rectangle {
        val bounds: Rectangle
        // With an idle clip, the bounds are measured with that clip posed at time 0 on track 0;
        // track 0 is then cleared and the skeleton reset to its setup pose, so whatever played
        // there is gone.
        if (idleAnimation != null) {
            val spineState = spineObject.state
            spineState.setAnimation(0, checkNotNull(idleAnimation), true)
            spineObject.update(0f)
            bounds = spineObject.getBounds(0)
            spineObject.state.clearTrack(0)
            spineObject.state.setEmptyAnimations(0f)
            spineObject.skeleton.setToSetupPose()
        } else {
            bounds = spineObject.getBounds(1)
        }
        return bounds
    }

    private fun updatePivotAttachment() {
        val showPivots = DebugSettings.showPivots.value as Boolean
        // The red spot is shown when the debug option or pivotRequested is set; otherwise an empty
        // attachment name is passed.
        spineObject.setAttachment("pivot", if (!showPivots && !pivotRequested) "" else "spot_red")
    }

    fun updateSize() {
        val bounds = measureBounds()
        val scaleFactor = content.scale
        // Size uses both content scale and actor scale, e.g. bounds 200 wide, content scale 0.5
        // and actor scale 2 give width 200; hitRect uses only the content scale.
        width = bounds.width * scaleFactor * scale
        height = bounds.height * scaleFactor * scale
        hitRect = Rectangle(bounds.x * scaleFactor, bounds.y * scaleFactor, bounds.width * scaleFactor, bounds.height * scaleFactor)
    }

    fun clearAllTracks() {
        spineObject.state.clearTracks()
        spineObject.state.setEmptyAnimations(0f)
        spineObject.skeleton.setToSetupPose()
        // trackEntries and trackAnimationNames are parallel arrays of five, one per track, and are
        // cleared together.
        for (i in trackAnimationNames.indices) {
            trackAnimationNames[i] = ""
            trackEntries[i] = null
        }
        if (DebugSettings.isEnabled) {
            if (traceEnabled) {
                log("===  $name: clear all tracks")
            }
        }
    }

    fun getPendingActivity(): String? {
        return pendingActivity
    }

    fun setPendingActivity(activity: String?) {
        pendingActivity = activity
    }

    fun getCurrentActivity(): String? {
        return currentActivity
    }

    /**
     * Clears pending when it names the same activity, e.g. pending "sit" and setActivity("sit")
     * leave current "sit" and pending null.
     */
    fun setActivity(activity: String?) {
        if (pendingActivity == activity) {
            pendingActivity = null
        }
        if (currentActivity == activity) return
        currentActivity = activity
    }

    fun applyPendingActivity() {
        // Pending is null afterwards even when nothing was pending, in which case the current
        // activity becomes null too.
        setActivity(pendingActivity)
        pendingActivity = null
    }

    fun clearActivity() {
        setActivity(null)
        pendingActivity = null
    }

    fun isLoaded(): Boolean {
        return loaded
    }

    fun getTrackEntries(): Array<SpineTrackEntry?> {
        return trackEntries
    }

    fun getTrackAnimationNames(): Array<String> {
        return trackAnimationNames
    }

    open fun getAnimationList(): List<Int> {
        return animationList
    }

    fun updateWalkAnimFlags() {
        // Either clip name is enough for each flag; activate refreshes them after every
        // reactivation.
        hasTurnAnimation = spineObject.state.hasAnimation("walk/turn") || spineObject.state.hasAnimation("walk/0_to_45")
        hasFortyFiveAnimation = spineObject.state.hasAnimation("walk/45") || spineObject.state.hasAnimation("walk/from_45")
    }

    private fun isTextureReady(displayObject: DisplayObject): Boolean {
        // Throws if the object is not an IxriTix; a ready texture also requires the skeleton to
        // report loaded.
        check(displayObject is DogBehaviour)
        val spineObject = displayObject.spineObject
        val texture = spineObject.texture
        if (texture != null && texture.isReady()) {
            check(spineObject.isLoaded)
            return true
        }
        return false
    }

    @get:JvmName("isInitializedValue")
    val isInitialized: Boolean
        get() = initialized

    @get:JvmName("isFlipRequestedValue") @set:JvmName("assignFlipRequested")
    var isFlipRequested: Boolean
        get() = flipRequested
        set(value) {
            flipRequested = value
        }

    @get:JvmName("activityValue") @set:JvmName("assignActivity")
    var activity: String?
        get() = currentActivity
        set(value) = setActivity(value)

    val animationName: String
        get() = baseAnimationName

    val speed: Float
        get() = getCurrentSpeed()

    fun getTracks(): Array<SpineTrackEntry?> = trackEntries

    /**
     * The x where the actor's centre stands just outside the visible span, on side 1 (left) or 2
     * (right), at depth z. The view looks straight along z, so z does not shift the edges.
     */
    fun getCenterXOffViewport(side: Int, z: Float = getWorldZ()): Float {
        val halfWidth = width / 2f
        // Example: width 80 on side 1 with viewport.start 0 gives −40.
        return if (side == 1) landscape.viewport.start - halfWidth else Viewport.rightX + halfWidth
    }

    fun computeFrameState(): Int = getFrameState()

    fun resetPendingActivity() {
        pendingActivity = null
    }

    fun canHandle(request: String): Boolean = processRequest(request)

    fun requestActivity(activity: String): Boolean = processRequest(activity)

    fun cancelActivity(activity: String) {
        // The activity in progress gives way to the requested one at once.
        setActivity(activity)
    }

    @get:JvmName("scriptValue")
    var script: ActionEvent? = null
        private set

    fun getScript(): ActionEvent? = script

    /**
     * Set by runScript and read by getScriptSeconds.
     */
    private var scriptStartMs = 0L

    /** Seconds since the current script started. */
    fun getScriptSeconds(): Float = (Clock.currentTimeMillis() - scriptStartMs) / 1000f

    /**
     * Runs one script at a time: a script still running is cancelled, the new one becomes the
     * current script and starts, and doScriptFinish runs when the current script ends, after
     * which the actor has no current script. A script that has already ended is not run again.
     */
    open fun runScript(script: ActionEvent) {
        if (script.isFinished) return
        val previous = this.script
        this.script = script
        scriptStartMs = Clock.currentTimeMillis()
        // The running script holds the actor: a pick armed before it would cancel it, so the next
        // one is armed when it ends (doScriptFinish).
        pendingTiming = null
        // Replacing a script with itself does not cancel it.
        if (previous != null && previous !== script && previous.isRunning) {
            previous.cancel()
        }
        // The identity check keeps an older script's finish, if it reports one, from touching its
        // successor. doScriptFinish may start another script, so the current one is cleared only
        // if it is still this one.
        script.onFinish.add {
            if (this.script === script) {
                doScriptFinish()
                if (this.script === script) this.script = null
            }
        }
        script.start()
    }

    /** A script that ended by itself (not cancelled) arms the actor's next pick. */
    protected open fun doScriptFinish() {
        // After cancelScripts, as on dispose, no new pick is armed.
        val current = script ?: return
        if (!current.isCancelled) scheduleTiming()
    }

    fun cancelScripts() {
        script?.cancel()
    }

    companion object
}
