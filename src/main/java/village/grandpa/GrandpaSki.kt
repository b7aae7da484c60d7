/*
 * Runs Grandpa's ski scene: he is placed at the left or right screen edge and skis along a route
 * using inertia movement with friction. Clips from the three ski gaits are chained on track 0.
 * Each clip finishes by calling startNextAnimation, and applyVelocity pushes him at a speed tied
 * to the current clip. The speed function and computeCorrection read track 0's time, so forward
 * speed and sideways drift follow frame windows of the clip. The "beware_road" event slows the
 * walk gait and holds him 20 above the route node until a "disappear" event from the tractor
 * clears it. setMode("run_through") must be called before onEnter to affect the outfit, placement
 * and the push-only clip choice.
 */
package village.grandpa

import ixritix.IxriTix
import animal.move.JumpMoveAction
import animal.move.RouteToNodeAction
import animal.move.StopAction
import util.Angles
import events.EventSource
import rs.core.logDebug
import app.DebugSettings
import village.life.Actor
import geom.Vector2

class GrandpaSki(actor: IxriTix) : GrandpaBaseScene("grandpa_ski", actor), EventSource.EventListener {
	/**
	 * Selects both the clip played and the velocity that applyVelocity sets.
	 */
	private var animationIndex = 0
	private var bewareRoad = false
	private var mode: String? = null
	private val animations = arrayOf("ski/push2", "ski/walk2", "ski/walk")

	/**
	 * Shows the actor and restarts the move from his current world X/Z before moving.
	 */
	class MoveSkiAction(i: Int, type: JumpMoveAction.Mode) : JumpMoveAction(i, type) {
		override fun startMove(i: Int): Boolean {
			self.screenActor.isVisible = true
			setOrigin(Vector2(self.screenActor.worldX, self.screenActor.worldZ))
			return true
		}

		override val name: String
			get() = "moveSki(dst=$destX, $destZ)"

		/** The skier keeps his ski gait on track 0 instead of the walk clip the move puts there. */
		override fun start() {
			super.start()
			(self as GrandpaSki).startNextAnimation()
		}
	}

	/**
	 * A route whose moves are all MoveSkiAction, so each leg keeps the ski gait.
	 */
	class RouteToNodeSkiAction(i: Int, offset: Vector2) : RouteToNodeAction(i, offset, true) {
		private val description = "routeToNodeSki($i, $offset)"
		override val name: String = description

		override fun createMove(i: Int, t: JumpMoveAction.Mode): JumpMoveAction {
			return MoveSkiAction(i, t)
		}
	}

	init {
		// Inertia with 0.5 friction lets the velocity set in applyVelocity carry him between
		// pushes.
		movement.setMode(IxriTix.InertiaMode.INERTIA)
		movement.friction = 0.5f
		setRoute(village().routes().byIds(listOf(24, 5, 1, 21, 22)))
		movement.flag = false

		// Speed is sampled from the current clip's time through computeSpeed.
		ixriTix.setSpeedFunction({ name: String, currentTime: Float ->
			computeSpeed(this, name, currentTime)
		})
	}

	override fun computeCorrection(): Float {
		// Returns 0 when track 0 is empty. Only the plain walk clip gets the custom correction.
		val current = spineObject.state.getCurrent(0) ?: return 0f
		val animationName = current.animationName
		val trackTime = current.trackTime
		if (animationName != animations[2]) {
			return super.computeCorrection()
		}

		val node = routeMap.getNodeAt(position)
		if (bewareRoad) {
			// While beware_road is active he is steered toward 20 above the node's Y. For example,
			// 30 above gives -0.1 * 10 = -1.
			return -0.1f * (position.values[1] - node.values[1] - 20)
		}

		// pull is 0.1 times his Y distance from the node. It is returned negated, so it pulls him
		// back toward the route.
		var pull = (position.values[1] - node.values[1])
		var factor = 0.1f
		pull *= factor

		// Frames 10 to 21 add a -1 sway and frames 32 to 43 add +1. For example, 10 above the node
		// in the first window gives -1 - 1 = -2.
		factor = when {
			((10 / 30.0f)..(21 / 30f)).contains(trackTime) -> -1f
			((32 / 30.0f)..(43 / 30f)).contains(trackTime) -> 1f
			else -> {
				return -pull
			}
		}

		return factor - pull
	}

	override fun onStart() {
		super.onStart()
		// The first clip starts before applyVelocity, so the impulse matches the gait just chosen.
		startNextAnimation()
		applyVelocity()
	}

	override fun dispose() {
		super.dispose()
		eventSource.removeListener(this)
	}

	override fun onEnter() {
		// Run-through keeps his current outfit, starts at the left edge and queues a stop.
		if (mode != "run_through") grandpa.setOutfit("sport2")
		actor.refreshAttachments()
		if (mode == "run_through") {
			placeSki(0f)
			add(StopAction())
		} else {
			// Otherwise the left or right edge is chosen with equal odds.
			when (random().nextInt(2)) {
				0 -> {
					placeSki(0f)
				}
				
				1 -> {
					placeSki(config.screen.bounds.width)
				}
			}
		}

		eventSource.addListener("beware_road", this)
		eventSource.addListener("disappear", this)
	}

	override fun onEvent(o: Any?) {
		onGameEvent(o as EventSource.DogEvent)
	}

	private fun placeSki(screenX: Float) {
		val target = Vector2(screenX, 0f)
		// A screen X past half the width counts as the right edge.
		val onRight = if (screenX > config.screen.bounds.width * 0.5f) 1 else 0
		// Five passes snap Z to the route node under his position and then set screen X. Each pass
		// looks up the node from the position left by the previous pass.
		for (step in 0..4) {
			val worldPoint = Vector2(screenActor.worldX, screenActor.worldZ)
			val node = routeMap.getNodeAt(worldPoint)
			screenActor.worldZ = node.values[1]
			screenActor.screenX = layer().globalToLocal(target).values[0]
		}
		// Starting at the right edge, Grandpa is pushed 45 further out and routed across to the
		// route's far (left) end, 50 past it; the left edge mirrors this.
		if (onRight != 0) {
			screenActor.worldX += 45f
			setRotation(1)
			add(RouteToNodeSkiAction(routeMap.nodeIndexRight, Vector2(-50f, 0f)))
		} else {
			screenActor.worldX -= 45f
			setRotation(2)
			add(RouteToNodeSkiAction(routeMap.nodeIndexLeft, Vector2(50f, 0f)))
		}
		// Applied after setRotation, so the push matches the new direction.
		applyVelocity()
	}

	override fun onFinishRequested() {
		// Finishing switches to the village front route, places him at the right edge when world X
		// is positive and at the left otherwise, then stops.
		setRoute(village().routes().byIds(village.frontIndices))
		if (screenActor.worldX > 0) {
			placeSki(config.screen.bounds.width)
		} else {
			placeSki(0f)
		}
		add(StopAction())
	}

	private fun applyVelocity() {
		// The sign of the direction times 0.4 gives 4.8 for push, 3.2 for walk2 and 2 for walk.
		val f = Angles.sign(direction) * 0.8f * 0.5f
		movement.transform.values[0] = f * when (animationIndex) {
			0 -> 12f
			1 -> 8f
			2 -> 5f
			else -> 0f
		}
		movement.transform.values[2] = 0f
	}

	fun onGameEvent(event: EventSource.DogEvent) {
		if (DebugSettings.isEnabled) {
			logDebug("===" + screenActor.name + ".onEvent(" + event.name + ")")
		}
		when (event.name) {
			"beware_road" -> {
				bewareRoad = true
				// Detaches the current track 0 entry's listener, then queues four walk clips.
				val entry = ixriTix.trackEntries[0]
				entry?.removeListener()
				playAnimationSequence(2, 4)
			}

			"disappear" -> {
				// A "disappear" event whose source is not an Actor throws.
				val source = (event.source as? Actor) ?: throw IllegalStateException("Required value was null.")
				if (source.screenActor.name == "tractor") {
					bewareRoad = false
				}
			}
		}
	}

	/**
	 * Queues count clips on track 0, and only the last one chains the next sequence. For example,
	 * count 4 gives three loop entries plus the final one. Counts of 0 or 1 give a single clip.
	 */
	private fun playAnimationSequence(index: Int, count: Int) {
		val animation = animations[index]
		animationIndex = index
		for (i in 0..count - 2) {
			animationController.addAnimation(0, animation, false, i > 0)
		}

		val entry = animationController.addAnimation(0, animation, false, true)
		entry?.runOnComplete {
			// The isActive check stops the chain once the scene is no longer active.
			if (isActive) {
				startNextAnimation()
			}
		}
	}

	private fun startNextAnimation() {
		if (mode == "run_through") {
			animationIndex = 0
			// nextInt(2) is 0 or 1, so run-through always plays one push clip at a time.
			playAnimationSequence(animationIndex, random().nextInt(2))

		} else {
			// Any of the three gaits, repeated 2 to 4 times.
			animationIndex = random().nextInt(animations.size)
			playAnimationSequence(animationIndex, random().nextInt(2, 5))
		}
	}

	fun setMode(mode: String?) {
		this.mode = mode
	}

	companion object {
		// Frame ranges are converted to seconds at 30 frames per second.
		private fun computeSpeed(grandpa: GrandpaSki, name: String, value: Float): Float {
			// Throws if track 0 has no entry.
			val current = grandpa.spineObject.state.getCurrent(0)
				?: throw IllegalStateException("Required value was null.")
			val trackTime = current.trackTime
			// Speed is nonzero only in each clip's frame windows. Push runs at 12 in frames 4 to
			// 13 and 48 to 60, walk2 at 8 in frames 4 to 14 and 33 to 44, and walk at 5 in frames
			// 10 to 21 and 32 to 46, or 2.5 while beware_road is active. For example, a track time
			// of 0.2 s is frame 6 of push, giving 12.
			val isPush = name == grandpa.animations[0]
			if (isPush) {
				val firstRange = IntRange(4, 13)
				if (((firstRange.first / 30.0f)..(firstRange.last / 30.0f)).contains(trackTime)) {
					return 12f
				}
				val secondRange = IntRange(48, 60)
				return if (((secondRange.first / 30.0f)..(secondRange.last / 30.0f)).contains(trackTime)) 12f else 0f
			} else if (name == grandpa.animations[1]) {
				val firstRange = IntRange(4, 14)
				if (((firstRange.first / 30.0f)..(firstRange.last / 30.0f)).contains(trackTime)) {
					return 8f
				}
				val secondRange = IntRange(33, 44)
				return if (((secondRange.first / 30.0f)..(secondRange.last / 30.0f)).contains(trackTime)) 8f else 0f
			} else {
				if (name == grandpa.animations[2]) {
					val firstRange = IntRange(10, 21)
					if (((firstRange.first / 30.0f)..(firstRange.last / 30.0f)).contains(trackTime)
					) {
						return if (grandpa.bewareRoad) 2.5f else 5f
					}
					val secondRange = IntRange(32, 46)
					return if ((
							(secondRange.first / 30.0f)..
							(secondRange.last / 30.0f)
						).contains(trackTime)
					) (if (grandpa.bewareRoad) 2.5f else 5f) else 0f
				}
				// Clip names outside the three ski gaits return NaN.
				return Float.NaN
			}
		}
	}
}
