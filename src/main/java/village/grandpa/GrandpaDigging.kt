/*
 * Runs Grandpa's digging scene as a queue of commands. onStart picks dig spot 36 or 20 and walks
 * there, or places him at the target at once when activity 1 is running, then subscribes to rain.
 * Each decide call then queues the next batch. digMode is fixed at construction: mode 0 repeats
 * line digging with a 1-in-5 treasure chance per decide, and mode 1 digs one deep hole with one of
 * four endings. The inner commands share targetPosition, digPosition and the shovel and chest
 * flags with the scene, while holeActor, created in onLoad, carries the hole and oil-jet
 * animations and fades once fading is set.
 */
package village.grandpa

import animal.move.AnimationAction
import animal.move.BaseCommand
import animal.move.DelayAction
import animal.move.IdleAction
import animal.move.EndAction
import animal.move.GoToAction
import animal.move.JumpMoveAction
import animal.move.StopMoveCommand
import util.Angles
import rs.lib.mp.spine.SpineAnimationState
import rs.lib.mp.spine.SpineObject
import rs.lib.mp.spine.SpineTrackEntry
import ixritix.IxriTix
import geom.Vector2
import xh.VillageActions
import events.EventSource.EventListener
import events.EventSource.DogEvent

/**
 * Digging activity scene for Grandpa.
 *
 * The dig spot is picked at random at the start: spot 36, or spot 20, which is reached
 * from spot 3 by a jump move with an offset. Rain ends the digging.
 */
class GrandpaDigging(actor: IxriTix) : GrandpaBaseScene("grandpa_digging", actor), EventListener {
	/**
	 * These three flags record what is attached, so the update methods below return early on a
	 * repeated request instead of attaching or detaching twice.
	 */
	private var shovelFlipped = false
	private var shovelVisible = false
	private var chestVisible = false
	/**
	 * Set only by onRainEvent; DigTask and decide both check it to stop digging and end the scene.
	 */
	private var rainStarted = false
	/**
	 * Set when a DigDeepTask's hole track is waited out; update then lowers holeActor's alpha on
	 * each call.
	 */
	private var fading = false
	/**
	 * Either 36 or 20 after onStart, and reused as the spot for every JumpMoveAction in decide.
	 */
	private var digSpot = 0
    private var holeActor: IxriTix? = null

	private val animationNames = arrayOf(
		"diging/dig",
		"diging/dig_start2",
		"diging/dig_treasure",
		"diging/dig_finish2",
		"diging/rotation",
		"diging/dig_sweat",
		"diging/dig_hole",
		"diging/throw_out_oil",
		"diging/throw_out_shovel",
		"diging/throw_out_treasure",
		"diging/climb_out",
		"diging/climb_out_shovel",
		"diging/climb_out_treasure",
		"diging/hole_shovel",
		"diging/hole_treasure",
		"mini_scene/scratch_head",
		"mini_scene/forgot_something"
	)

	/**
	 * Animations played on holeActor's spine object, not on Grandpa.
	 */
	private val spineNames = arrayOf("dig_hole", "idle", "oil_jet")

	/**
	 * Chosen once per scene instance as 0 or 1.
	 */
	private val digMode = random().nextInt(2)
	/**
	 * Set first in onStart to the walk target, then overwritten by each DigTask.start with
	 * Grandpa's position, which DigTask measures its distance from.
	 */
	private var targetPosition = Vector2(0f, 0f)
	/**
	 * Start of the current dig line, set by BeginLineTask and compared in decide to tell whether
	 * Grandpa has moved more than 125 units from it.
	 */
	private var digPosition = Vector2(0f, 0f)

	init {
        actor.isFlipRequested = true
		// Routes movement speed through getDigSpeed, which needs a current track 0 on the spine
		// object whenever it is called.
		actor().speedFunction = { anim: String, progress: Float -> this.getDigSpeed(anim, progress) }
	}

	private inner class ShowSpadeTask(
		private val visible: Boolean
	) : BaseCommand() {
		override val name: String = "showSpade($visible)"

		override fun start() {
			// Completes inside start, so it takes no time in the command queue.
			this@GrandpaDigging.updateShovelVisible(visible)
			complete()
		}
	}

	private inner class BeginLineTask : BaseCommand() {
		override val name: String = "beginLine"

		override fun start() {
			// Records the line start that decide later compares against.
			digPosition = this@GrandpaDigging.currentPosition()
			complete()
		}
	}

	private inner class PlayAnimationTask(
		private val index: Int
	) : BaseCommand() {
		private val label = "action($index)"

		override val name: String
			get() = label

		override fun update2(dt: Float) {
			// Plays one animation once on track 0; completion is left to waitTrack.
			waitTrack(0, dt)
		}

		override fun start() {
			animationController().playAnimation(0, animationNames[index], false)
		}
	}

	/**
	 * Digs along the line until Grandpa is [distance] away from where the digging started,
	 * it rains or it is late.
	 */
	private inner class DigTask(
		private val distance: Int
	) : BaseCommand() {
		private val label = "digs($distance)"

		override val name: String
			get() = label

		override fun update2(dt: Float) {
			// Moves by the spine speed along the sign of Grandpa's facing; when that speed is not
			// positive, the speed limit falls back to 6.
			val direction = Angles.sign(this@GrandpaDigging.direction)
			val baseSpeed = this@GrandpaDigging.spine.speed
			val moveSpeed = if (baseSpeed > 0f) this@GrandpaDigging.motion().maxSpeed else 6f

			this@GrandpaDigging.motion().moveTo(Vector2(baseSpeed * direction, 0f), moveSpeed, dt)

			val currentX = this@GrandpaDigging.character.worldX
			// Example: a start at x 100 with distance 10 completes at x 110 or 90, or earlier on
			// rain or after 180 seconds.
			val targetX = targetPosition.toFloats()[0]
			val dist = kotlin.math.abs(currentX - targetX)
			if (rainStarted || this@GrandpaDigging.elapsed() > 180f || dist >= distance) {
				complete()
			}
		}

		override fun start() {
			// Resets the measuring point, so each DigTask covers its own distance rather than a
			// running total.
			targetPosition = this@GrandpaDigging.currentPosition()

			val digTrack = animationController().playAnimation(0, animationNames[0], true)

			// Binds the looping dig track so its snd_ events play sounds.
			bindTrackListener(digTrack)
		}
	}

	/**
	 * Digs a hole and climbs out of it; [ending] picks which of four endings is played.
	 */
	private inner class DigDeepTask(
		private val ending: Int
	) : BaseCommand() {
		private val label = "digDeep"

		override val name: String
			get() = label

		override fun update2(dt: Float) {
			// The hole sprite follows Grandpa's position
			holeActor?.let {
				it.isVisible = true
				it.worldX = this@GrandpaDigging.character.worldX
				it.worldY = this@GrandpaDigging.character.worldY + 4f
				it.worldZ = this@GrandpaDigging.character.worldZ
			}
			// When the hole track is done, the hole starts fading; ending 2 shows the chest, and
			// ending 3 attaches the shovel flipped.
			waitTrack(0, dt) {
				this@GrandpaDigging.fading = true
				when (this@DigDeepTask.ending) {
					2 -> this@GrandpaDigging.updateChestVisible(true)
					3 -> {
						this@GrandpaDigging.updateShovelVisible(true)
						this@GrandpaDigging.updateShovelFlipped(true)
					}
				}
			}
		}

		override fun start() {
			val digTrack = animationController().playAnimation(0, animationNames[6], false)
			bindTrackListener(digTrack)
			holeActor?.direction = this@GrandpaDigging.character.direction
			// A zero default mix lets the hole animation start without blending from holeActor's
			// previous animation.
			findSpineObject()?.defaultMix = 0f
			findSpineObject()?.setAnimation(0, spineNames[0], false)

			// Each ending replaces track 0 once the hole track completes. Ending 0 climbs out.
			// Ending 1 throws out oil and then scratches the head while the hole plays the oil
			// jet. Endings 2 and 3 throw out and climb out with the treasure or the shovel. Only
			// endings 2 and 3 bind listeners for sound events, and ending 3 leaves the shovel
			// shown.
			when (ending) {
				0 -> digTrack?.runOnComplete {
					animationController().playAnimation(0, animationNames[10], false)
					this@GrandpaDigging.updateShovelVisible(false)
				}
				1 -> digTrack?.runOnComplete {
					animationController().playAnimation(0, animationNames[7], false)
					animationController().addAnimation(0, animationNames[15], false, true)
					findSpineObject()?.setAnimation(0, spineNames[2], false)
					this@GrandpaDigging.updateShovelVisible(false)
				}
				2 -> digTrack?.runOnComplete {
					bindTrackListener(animationController().playAnimation(0, animationNames[9], false))
					animationController().addAnimation(0, animationNames[12], false, true)
					animationController().addAnimation(0, animationNames[14], false, true)
					this@GrandpaDigging.updateShovelVisible(false)
				}
				3 -> digTrack?.runOnComplete {
					bindTrackListener(animationController().playAnimation(0, animationNames[8], false))
					animationController().addAnimation(0, animationNames[11], false, true)
					bindTrackListener(animationController().addAnimation(0, animationNames[13], false, true))
				}
			}
		}
	}

	private inner class TreasureTask : BaseCommand() {
		private val label = "treasure"

		override val name: String
			get() = label

		override fun update2(dt: Float) {
			// The chest is attached only after the treasure animation's track has been waited out.
			waitTrack(0, dt) {
				this@GrandpaDigging.updateChestVisible(true)
			}
		}

		override fun start() {
			animationController().playAnimation(0, animationNames[2], false)
		}
	}

		/**
		 * Queues the detour for the 1-in-5 start: walk to spot 3 (for dig spot 20) or spot 34,
		 * play forgot_something, return to spot 2, idle, pause and then DelayAction(1000).
		 */
		private fun queueDigSequence(spot: Int) {
			// The pause is queued only when Grandpa is outside and the attachments are not busy;
			// onStart makes the same check.
			if (grandpaData.isOutside() && !attachments().isBusy()) {
				addCommand(PauseAction())
			}

			if (spot == 20) {
				addCommand(GoToAction(3))
			} else {
				addCommand(GoToAction(34))
			}

			addCommand(StopMoveCommand())
			addCommand(PlayAnimationTask(16))
			addCommand(GoToAction(2))
			addCommand(IdleAction())
			addCommand(Pause())
			addCommand(DelayAction(1000))
		}

    private fun findSpineObject(): SpineObject? {
        return holeActor?.spineObject
    }

    private fun bindTrackListener(entry: SpineTrackEntry?) {
        // Replaces any listener already on the entry; a null entry is ignored.
        entry?.listener = { state, type, trackEntry, eventName ->
            onSpineEvent(state, type, trackEntry, eventName)
        }
    }

    // Animation events named "snd_<name>" play the sound <name>.ogg
    private fun onSpineEvent(
        state: SpineAnimationState,
        type: Int,
        entry: SpineTrackEntry,
        eventName: String
    ) {
        // Only events of type 5 are handled; for example, an event named snd_shovel plays
        // shovel.ogg, and other names are ignored.
        if (type == 5 && eventName.startsWith("snd_")) {
            val soundName = eventName.substring(4)
            sounds().play("$soundName.ogg")
        }
    }

	private fun updateShovelFlipped(z: Boolean) {
		if (z == shovelFlipped) {
			return
		}
		shovelFlipped = z
		if (z) {
			// Both shovel methods attach at the same rotated offset and angle and differ only in
			// their first argument; hiding through either one detaches the single "shovel"
			// attachment.
			val offset = Vector2(-65f, 55f).rotated(-130f)
			attachments().attachAt(1, 0, "shovel", null, 0f, 1f, offset, Vector2(0f), 0f, 130f)
			return
		}
		attachments().detach("shovel")
	}

	private fun updateShovelVisible(z: Boolean) {
		if (z == shovelVisible) {
			return
		}
		shovelVisible = z
		if (z) {
			val offset = Vector2(-65f, 55f).rotated(-130f)
			attachments().attachAt(0, 0, "shovel", null, 0f, 1f, offset, Vector2(0f), 0f, 130f)
			return
		}
		attachments().detach("shovel")
	}

	private fun updateChestVisible(z: Boolean) {
		if (z == chestVisible) {
			return
		}
		chestVisible = z
		if (z) {
			attachments().attachAt(0, 2, "chest", null, 0f, 1f, Vector2(0f, 10f))
			return
		}
		attachments().detach("chest")
	}

	// While digging, Grandpa only moves during part of each dig loop
	private fun getDigSpeed(name: String, progress: Float): Float {
		// Throws if track 0 is empty, so this speed function must only run while an animation
		// plays there.
		val digActionTrack = spineObject().state.getCurrent(0) ?: throw IllegalStateException("Required value was null.")
		// Fraction of the current loop: a trackTime of 2.7 over a duration of 2.0 gives 1.35, and
		// % 1 leaves 0.35.
		val value = digActionTrack.trackTime / digActionTrack.trackDuration % 1.0f
		return if (name == animationNames[0]) {
			// Grandpa advances 0.4 walk steps only between about 59.6% and 85.1% of each dig loop,
			// so 0.35 gives 0 while 0.7 moves; any other animation returns NaN instead of a speed.
			if (0.59574467f <= value && value <= 0.85106385f) 0.4f * actor().walkStep else 0f
		} else {
			Float.NaN
		}
	}

	/**
	 * Dig and sweat animations walk with the rotation animation, the other digging
	 * animations with "rotation/0"; when not walking, none is used.
	 */
	override fun mapWalkAnimation(anim: String, isWalking: Boolean): String? {
		return when {
			anim == animationNames[0] || anim == animationNames[5] -> if (isWalking) animationNames[4] else null
			animationNames.contains(anim) -> if (isWalking) "rotation/0" else null
			else -> super.mapWalkAnimation(anim, isWalking)
		}
	}

	fun onRainEvent(event: DogEvent) {
		if (event.name == "rain") {
			// Once this is set, a running DigTask completes on its next update, and the following
			// decide queues the exit.
			rainStarted = true
			addCommand(AnimationAction("run"))
		}
	}

	override fun getTransitionDelay(cur: String, next: String): Float {
		return when {
			// Zero delay after hole_shovel and before dig_start2, dig_finish2, throw_out_shovel or
			// throw_out_treasure; every other pair keeps the base delay.
			cur == animationNames[13] -> 0f
			next in listOf(animationNames[1], animationNames[3], animationNames[8], animationNames[9]) -> 0f
			else -> super.getTransitionDelay(cur, next)
		}
	}

	override fun dispose() {
		// Releases the extra actor, both attachments and the rain subscription before the base
		// cleanup.
		holeActor?.dispose()
		attachments().detach("chest")
		attachments().detach("shovel")
		eventSource().removeListener(this)
		super.dispose()
	}

	override fun onStart() {
		var d = Vector2(0f)

        digSpot = listOf(36, 20).random()

        if (digSpot == 20) {
            // For spot 20, d is 0.99 of the vector from spot 3 to spot 20, and the target lies d
            // beyond spot 20; for example, spot 3 at (0,0) and spot 20 at (100,0) give d (99,0)
            // and a target of (199,0).
            d = pathFactory().getSpot(digSpot).getPosition().minus(
                pathFactory().getSpot(3).getPosition()
            ).mul(0.99f)
            targetPosition = pathFactory().getSpot(digSpot).getPosition().plus(d)
        } else {
            targetPosition = pathFactory().getSpot(digSpot).getPosition()
        }

		// When activity 1 is already running, grandpa is shown at the walk target and faced, and no
		// walk commands are queued.
		if (isActivityRunning(1)) {
			actor.setWorldPositionXZ(targetPosition)
			actor.setVisible(true)
            if(digSpot == 20) {
                setFacing(2)
            }
		} else {
			// One start in five first queues the forgot-something detour, then shows the spade and
			// faces; otherwise the spade is shown right away.
			if (random().nextInt(5) == 0) {
				beginSequence()
				queueDigSequence(digSpot)
				addCommand(ShowSpadeTask(true))
				addCommand(VillageActions.Face())
			} else {
				addCommand(ShowSpadeTask(true))
				beginSequence()
			}

			if (grandpaData.isOutside() && !attachments().isBusy()) {
				addCommand(PauseAction())
			}

            if (digSpot == 20) {
                addCommand(GoToAction(3))
                // From spot 3 the jump moves by d, the same offset used for targetPosition.
                val flying = JumpMoveAction(digSpot, JumpMoveAction.Mode.MOVE_OFFSET)
                flying.setOffset(d)
                addCommand(flying)
            } else {
                addCommand(GoToAction(digSpot))
            }

			addCommand(StopMoveCommand())
		}
		super.onStart()
		// The rain listener is registered only after the base start, and dispose removes it.
		eventSource().addListener("rain", this)
	}

    override fun onEvent(o: Any?) {
        // Every event is cast to DogEvent, so an object of any other type throws here.
        onRainEvent(o as DogEvent)
    }

	override fun update(dt: Long) {
		super.update(dt)
        val spineObj = findSpineObject()
		if (fading && spineObj != null) {
            // Alpha drops by dt/9000 per call, for example about 0.0018 for a dt of 16, so full
            // opacity reaches zero after dt totalling 9000.
            spineObj.alpha = spineObj.alpha - (dt.toFloat() / 1000f / 9f)
        }
	}

	override fun decide() {
		// The animation on track 0 tells whether the dig loop is already running.
		val anim = actor().trackAnimationNames[0]
		val digAnimations = listOf(animationNames[0])

		// Rain or more than 180 seconds ends the scene: finish animation, spade shown, jump out from
		// the dig spot, then walk to spot 2.
		if (rainStarted || elapsed() > 180f) {
			// Every ending path in this method finishes with the same jump out of digSpot, walk to
			// spot 2, ExitCommand, Pause and EndAction.
			addCommand(PlayAnimationTask(3))
			addCommand(ShowSpadeTask(true))
			addCommand(JumpMoveAction(digSpot, JumpMoveAction.Mode.MOVE))
			addCommand(GoToAction(2))
			addCommand(ExitCommand())
			addCommand(Pause())
			addCommand(EndAction())
			return
		}

		when (digMode) {
			0 -> {
				// In mode 0, while the dig loop is on track 0, each call has a 1-in-5 chance of
				// finding treasure and ending the scene.
				if (anim in digAnimations) {
					if (random().nextInt(5) == 0) {
						addCommand(TreasureTask())
						addCommand(JumpMoveAction(digSpot, JumpMoveAction.Mode.MOVE))
						addCommand(GoToAction(2))
						addCommand(ExitCommand())
						addCommand(Pause())
						addCommand(EndAction())
					} else {
						// The sweat chance falls as grandpaData.level() rises: a level of 0.75
						// gives sqrt(0.25) = 0.5, while a level above 1 gives NaN, which never
						// compares as greater, so no sweat is played.
						val chanceToDig = kotlin.math.sqrt(1.0f - grandpaData.level())
						val shouldDig = random().nextFloat() < chanceToDig

						// Lines stay within 125 units of their start: at x 300 with a start at
						// 150, xDiff of 150 triggers Wander(1) and a new 10-unit line, and -130
						// triggers Wander(2). Anything within ±125 digs 140 more, split into 75
						// and 65 around a sweat break when shouldDig is true.
						val xDiff = character.worldX - digPosition.toFloats()[0]

						if (xDiff > 0f && kotlin.math.abs(xDiff) > 125f) {
							if (shouldDig) {
								addCommand(PlayAnimationTask(5))
							}
							addCommand(VillageActions.Wander(1))
							addCommand(BeginLineTask())
							addCommand(DigTask(10))
						} else if (xDiff < 0f && kotlin.math.abs(xDiff) > 125f) {
							if (shouldDig) {
								addCommand(PlayAnimationTask(5))
							}
							addCommand(VillageActions.Wander(2))
							addCommand(BeginLineTask())
							addCommand(DigTask(10))
						} else {
							if (shouldDig) {
								addCommand(DigTask(75))
								addCommand(PlayAnimationTask(5))
								addCommand(DigTask(65))
							} else {
								addCommand(DigTask(140))
							}
						}
					}
				} else {
					// Not yet in the dig loop: hide the spade, play dig_start2 and begin a short
					// 10-unit line, whose DigTask starts the looping dig animation.
					addCommand(ShowSpadeTask(false))
					addCommand(PlayAnimationTask(1))
					addCommand(BeginLineTask())
					addCommand(DigTask(10))
				}
			}
			1 -> {
				addCommand(ShowSpadeTask(false))
				addCommand(PlayAnimationTask(1))
				addCommand(BeginLineTask())
				addCommand(DigTask(10))
				// Mode 1 runs only once: after the short line it digs the hole with a random
				// ending from 0 to 3 and leaves.
				val ending = random().nextInt(4)
				addCommand(DigDeepTask(ending))
				addCommand(JumpMoveAction(digSpot, JumpMoveAction.Mode.MOVE))
				addCommand(GoToAction(2))
				addCommand(ExitCommand())
				addCommand(Pause())
				addCommand(EndAction())
			}
		}
	}

	override fun onLoad() {
		super.onLoad()
		addIxriTix("chest", "animation", 1f)
		addIxriTix("shovel", "animation", 1f)

		// Only this actor is kept in holeActor; the hole, oil jet and fading all go through it.
		val actor = addIxriTix("diging_add", spineNames[2], character.scale)
		actor.setRenderMode(1)
		holeActor = actor
	}

	companion object {
    }
}
