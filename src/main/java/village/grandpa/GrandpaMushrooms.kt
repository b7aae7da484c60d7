package village.grandpa

import ixritix.IxriTix
import animal.move.ExitAction
import animal.move.EndAction
import animal.move.JumpMoveAction
import animal.move.PlaySpineAction
import animal.move.RouteToNodeAction
import util.Angles
import events.EventSource
import u5.RandomChooser
import geom.Vector2

class GrandpaMushrooms(actor: IxriTix) : GrandpaBaseScene("grandpa_mushrooms", actor), EventSource.EventListener {
	private var rained = false
	private val animations = arrayOf("pluck_the_mushroom/it_seemed", "pluck_the_mushroom/pluck_the_mushroom")
	private var basketPosition = Vector2(0f, 0f)
	private val targetNode = 36

	override fun getRotationAnimation(walkAnim: String, z: Boolean): String? {
		if (walkAnim == animations[0] || walkAnim == animations[1]) {
			if (z) {
				return "rotation/0"
			}
			return null
		}
		return super.getRotationAnimation(walkAnim, z)
	}

	override fun dispose() {
		super.dispose()
		props().detach("basket")
		eventSource.removeListener(this)
	}

	fun onRainEvent(event: EventSource.DogEvent) {
		if (event.name == "rain") {
			rained = true
			add(ExitAction("run"))
		}
	}

	override fun onEnter() {
		// The basket position is read once on entry, and every later step is measured against it.
		basketPosition = route.getSpot(targetNode).position()
		if (isPlaying(1)) {
			actor.setWorldPositionXZ(basketPosition)
		} else {
			playIdle()
			if (grandpa.isWalking && !props().isBusy()) {
				add(StretchState())
			}
			add(RouteToNodeAction(targetNode))
		}
		player.visible = true

		props().attachAt(1, 1, "basket", null, 0f, 1f, Vector2(0f, -45f))
		super.onEnter()
		eventSource.addListener("rain", this)
	}

	override fun onEvent(o: Any?) {
		onRainEvent(o as EventSource.DogEvent)
	}

	override fun chooseAction() {
		// Rain or more than 120 seconds send Grandpa to node 2 at normal animation speed.
		if (rained || elapsed() > 120) {
			add(RouteToNodeAction(2))
			add(ExitCommand())
			add(Stand())
			add(EndAction())
			ixriTix.speedScale = 1f
			return
		}

		// 0 plays nothing, 1 and 2 pick one of the mushroom animations
		val randomAnimations = RandomChooser(Pair(1f, 0), Pair(1f, 1), Pair(1f, 2)).choose()
		when (randomAnimations) {
			1 -> {
				add(PlaySpineAction(animations[0]))
			}

			2 -> {
				add(PlaySpineAction(animations[1]))
			}
		}

		val x = basketPosition.values[0]
		val dx = x - position.values[0]
		val facingLeft = screenActor.direction == 1

		// Turns around when the basket is more than 700 to the right while facing left, or to the
		// left while facing right. Otherwise he shuffles toward it.
		if (dx > 700 && facingLeft || dx < 0 && !facingLeft) {
			val direction = Angles.opposite(screenActor.direction)
			add(Turn(direction))
		} else {
			val offsetX = if (facingLeft) -50 else 50
			val move = JumpMoveAction(targetNode, JumpMoveAction.Mode.MOVE_OFFSET)
			// For example, a basket 300 to the right while facing left gives an offset of -300 - 50 =
			// -350.
			move.setOffset(Vector2(-dx + offsetX.toFloat(), 0f))

			add(move)
			// Shuffling between mushrooms runs at 60% speed, and leaving resets it to 1.
			ixriTix.speedScale = 0.6f
		}
	}

	override fun onCreate() {
		super.onCreate()
		addAttachment("basket", "animation", 1f)
	}

	companion object {

	}
}
