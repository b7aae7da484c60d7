/*
 * Runs Grandpa's bench coffee scene: he moves to a bench seat offset from route node 34, sits,
 * loops random coffee clips and leaves after 180 seconds or when rain arrives. Every action is a
 * command queued with add, and chooseAction queues the next one. The coffee cup is a separate
 * spine attachment built in onCreate. setCupOn attaches it through props() or detaches it, and
 * update fades its walk track in as movement speeds up. onEnter registers the rain listener, and
 * dispose removes it.
 */
package village.grandpa

import ixritix.AnimationEvent
import ixritix.IxriTix
import animal.move.BaseCommand
import animal.move.ExitAction
import animal.move.EndAction
import animal.move.JumpMoveAction
import animal.move.RouteToNodeAction
import events.EventSource
import rs.lib.mp.spine.SpineObject
import geom.Vector2
import kotlin.math.max
import kotlin.math.min

class GrandpaCoffee(actor: IxriTix) : GrandpaBaseScene("grandpa_coffee", actor), EventSource.EventListener {
	/**
	 * Set only by onRainEvent. Once true, the next chooseAction queues the exit sequence instead
	 * of another clip.
	 */
	private var rained = false
	private var cup: IxriTix? = null
	/**
	 * Records whether the cup is attached through props(), so setCupOn skips repeated attach or
	 * detach calls.
	 */
	private var cupOn: Boolean = false
	/**
	 * Index 0 is the bench sit clip used to sit and to get up. Indices 1 to 3 are coffee clips
	 * played by AnimationAction.
	 */
	private val animations = arrayOf("bench/bench_sit", "coffee/idle", "coffee/idle2", "coffee/idle_sniff")
	
	init {
		movement.flag = false
		ixriTix.speedScale = 0.65f
	}

	override fun getRotationAnimation(walkAnim: String, z: Boolean): String? {
		// The sit clip rotates with "rotation/0" when z is set and gets no rotation clip
		// otherwise.
		if (walkAnim == animations[0]) {
			if (z) {
				return "rotation/0"
			}

			return null
		}

		return super.getRotationAnimation(walkAnim, z)
	}

	override fun getTransitionDuration(cur: String, next: String): Float {
		// Repeating the sit clip blends in 0.1 seconds, and switching to the sit or sniff clip
		// cuts over at once.
		if (cur == next && cur == animations[0]) {
			return 0.1f
		}

		if (listOf(animations[0], animations[3]).contains(next)) {
			return 0f
		}

		return super.getTransitionDuration(cur, next)
	}

	override fun dispose() {
		cup?.dispose()
		props().detach("cup_of_coffee")
		eventSource.removeListener(this)
		eventSource.clear("grandpa_coffee")
		super.dispose()
	}

	override fun onEnter() {
		setRotation(1)
		// X comes from the bench's seat offset for this actor and Y is fixed at 65.
		val target = Vector2(village.benchController.getSeatOffset(screenActor), 65f)
		// With track 1 already playing he moves straight there. Otherwise he idles, may stretch
		// first, then jump-moves by the offset from node 34.
		if (isPlaying(1)) {
			moveTo(34, target)
		} else {
			playIdle()
			if (grandpa.isWalking && !props().isBusy()) {
				add(StretchState())
			}
			val move = JumpMoveAction(34, JumpMoveAction.Mode.MOVE_OFFSET)
			move.setOffset(target)
			add(move)
		}

		add(SitAction())
		add(AnimationAction(3))
		// Runs immediately, before the queued sit, and the first AnimationAction detaches the cup
		// again when it starts.
		setCupOn(true)
		eventSource.addListener("rain", this)
		eventSource.dispatch(EventSource.DogEvent("grandpa_coffee", this, spawn = true))
	}

	override fun onEvent(o: Any?) {
		// The cast assumes each delivered event is a DogEvent. Only "rain" is registered here.
		onRainEvent(o as EventSource.DogEvent)
	}

	override fun update(time: Long) {
		super.update(time)
		val cupSpine = getCupSpineObject()
		val current = cupSpine?.state?.getCurrent(1)
		if (current != null) {
			// Alpha is the movement magnitude divided by 1.5, clamped to 0..1. For example, a
			// magnitude of 0.75 shows the walk track at half weight.
			current.alpha = (min(max(movement.transform.magnitude / 1.5f, 0f), 1f))
		}
	}

	override fun chooseAction() {
		// Rain or more than 180 seconds end the sitting loop. Grandpa stands up, walks to node 2 and
		// stops.
		if (rained || elapsed() > 180) {
			add(GetUpAction())
			add(RouteToNodeAction(2))
			add(ExitCommand())
			add(Stand())
			add(EndAction())
		} else {
			// nextInt(1, 4) yields 1, 2 or 3, so the sit clip is never picked here.
			add(AnimationAction(random().nextInt(1, 4)))
		}
	}

	override fun onCreate() {
		super.onCreate()
		// Track 0 loops "idle" and track 1 loops "idle_walk" at alpha 0, with a 0.5 default mix.
		// update raises that alpha.
		cup = addAttachment("cup_of_coffee", "idle", 1f) {
			getCupSpineObject()?.setDefaultMix(0.5f)
			getCupSpineObject()?.setAnimation(0, "idle", true)
			getCupSpineObject()?.setAnimation(1, "idle_walk", true)?.alpha = 0f
		}
	}

	inner class AnimationAction(private val index: Int) : BaseCommand() {
		private val label = "action($index)"
		override val name: String = label
		override fun update2(dt: Float) {
			// Each frame waits on track 0 and advances the actor.
			waitTrack(0, dt)
			advanceActor(dt)
		}

		override fun start() {
			// The cup is detached while the coffee clip plays.
			setCupOn(false)
			animationController.addAnimation(0, animations[index], false)
		}
	}

	inner class GetUpAction : BaseCommand() {
		private val label = "getup"
		override val name: String = label
		override fun update2(dt: Float) {
			waitTrack(0, dt)
			advanceActor(dt)
		}

		override fun start() {
			// The cup is reattached before the sit clip runs as an event on track 0.
			setCupOn(true)
			animationController.setEvent(0, AnimationEvent(animations[0], false, false, true))
		}
	}

	inner class SitAction() : BaseCommand() {
		private val label = "sit"
		override val name: String = label
		override fun update2(dt: Float) {
			waitTrack(0, dt)
			advanceActor(dt)
		}

		override fun start() {
			animationController.addAnimation(0, animations[0], false)
		}
	}

	fun onRainEvent(event: EventSource.DogEvent) {
		if (event.name == "rain") {
			rained = true
			// Queued coffee clips are dropped so the running exit comes next.
			commands.removeMatching { it is AnimationAction }
			add(ExitAction("run"))
		}
	}

	private fun getCupSpineObject(): SpineObject? {
		return cup?.spineObject
	}

	private fun setCupOn(on: Boolean) {
		if (on == cupOn) {
			return
		}
		cupOn = on
		if (on) {
			// Attaches at slot 1, 0 with a (10, 0) offset.
			props().attachAt(1, 0, "cup_of_coffee", null, 1f, 1f, Vector2(10f, 0f), Vector2(0f), 0f, 0f)
		} else {
			props().detach("cup_of_coffee")
		}
	}

	companion object {

	}
}
