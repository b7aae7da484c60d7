/*
 * Runs the grandpa's rain dance. He is placed or walked to a random spot between one of two
 * location pairs, a drum prop is attached, and the start, idle and dance clips are queued. While
 * the scene runs it listens for "rain": rain arriving during a shaman clip queues the finish clip,
 * a joy jump and a reset, and it adds joy. If the queue runs dry first, addIdleTasks queues the
 * same ending without the joy.
 */
package village.grandpa

import animal.move.DelayAction
import animal.move.JumpMoveAction
import animal.move.PlaySpineAction
import animal.move.ResetAction
import animal.move.ResetPoseAction
import character.WalkActions
import events.EventSource
import kotlin.random.Random
import geom.Vector2
import ixritix.IxriTix

class ShamanScene(actor: IxriTix) : GrandpaBaseScene("grandpa_shaman", actor), EventSource.EventListener {
    companion object {
        /**
         * Callback for the loaded drum skeleton; the add is skipped when the view has been
         * disposed meanwhile.
         */
        private fun attachActor(scene: ShamanScene, spine: IxriTix, unused: IxriTix) {
            val view = scene.getView()
            if (!view.isDisposed) {
                view.getContent().addChild(spine);
            }
        }
    }

    /**
     * Index 0 is start, 1 finish, 2 idle, 3 dance and 4 joy jump; the methods index this array,
     * and pickWalkAnim and onRain test membership in it.
     */
    private val animationNames = arrayOf(
        "schaman/start",
        "schaman/finish",
        "schaman/idle",
        "schaman/dance",
        "joy/joy_jump"
    )

    /**
     * During shaman clips a turn uses "rotation/0" and any other walk returns null; all other
     * clips go to the base choice.
     */
    override fun pickWalkAnim(walkAnim: String, isTurning: Boolean): String? {
        return if (walkAnim in animationNames) {
            if (isTurning) "rotation/0" else null
        } else {
            super.pickWalkAnim(walkAnim, isTurning)
        }
    }

    override fun onExit() {
        super.onExit()
        getEventSource().removeListener(this)
    }

    override fun onEnter() {
        // Picks (2, 0) or (3, 1) at random and a factor in [0.4, 0.6), then offset = (position of
        // value − position of key) × factor. For example, value at x 100, key at x 300 and factor
        // 0.5 give an x offset of −100 from the value location.
        val points = mapOf(2 to 0, 3 to 1)
        val entry = points.entries.random(Random)
        val distanceFactor = getRandom().nextFloat() * 0.2f + 0.4f
        val offset = getLocations().getLocation(entry.value).getPosition()
            .subtract(getLocations().getLocation(entry.key).getPosition()).mul(distanceFactor)
        if (hasStartMode(1)) {
            placeWithOffset(entry.value, offset.x())
        } else {
            startWalking()
            // A stiff grandpa who is not sitting stretches before walking.
            if (getGrandpaData().isStiff() && !getGrandpaActor().isSitting()) {
                addAction(StretchState())
            }
            // Location 1 is reached by way of location 3.
            if (entry.value == 1) {
                this.addAction(JumpMoveAction(3, JumpMoveAction.Mode.MOVE))
            }

            val offsetMove = JumpMoveAction(entry.value, JumpMoveAction.Mode.MOVE_OFFSET)
            offsetMove.setOffset(offset.x())
            this.addAction(offsetMove)
        }

        val playSpine = PlaySpineAction(animationNames[0])
        addAction(playSpine)

        this.addAction(PlaySpineAction(animationNames[2]))
        this.addAction(PlaySpineAction(animationNames[3]))
        // Half the time, one more idle clip follows the dance.
        if (getRandom().nextBoolean()) {
          addAction(PlaySpineAction(animationNames[2]))
        }
        getGrandpaActor().setPropVisible(true)
        getGrandpaActor().attachProp(1, 0, "buben", null, 0.0f, 1.0f, Vector2(0.0f, -25.0f))
        // The listener is added after super.onEnter and removed in onExit.
        super.onEnter();
        getEventSource().addListener("rain", this);
    }

    fun onRain(event: EventSource.DogEvent) {
        if (event.getName() == "rain") {
            // Only react while one of the shaman animations is playing on track 0
            if (getSpinePlayer().getAnimationNames()[0] !in animationNames) {
                return
            }

            // Stops the current motion and queues the ending with a joy jump; the joy is added at
            // once, not when the clips play.
            getMotionController().stop()
            addAction(PlaySpineAction(animationNames[1]))
            addAction(PlaySpineAction(animationNames[4]))
            addAction(DelayAction(2))
            addAction(ResetPoseAction())
            addAction(WalkActions.Pause())
            addAction(ResetAction())
            getGrandpaData().addJoy(0.5f)
        }
    }

    /**
     * Assumes every event received is a DogEvent.
     */
    override fun onEvent(event: Any?) {
        onRain(event as EventSource.DogEvent)
    }

    /**
     * When the queue empties, the dance ends without the joy jump.
     */
    override fun addIdleTasks() {
        addAction(PlaySpineAction(animationNames[1]))
        addAction(DelayAction(2))
        addAction(ResetPoseAction())
        addAction(WalkActions.Pause())
        addAction(ResetAction())
    }

    /**
     * The drum skeleton starts hidden and loads asynchronously; attachActor adds it to the view
     * from the load callback.
     */
    override fun setupActor() {
        super.setupActor()
        val spine = IxriTix(getLandscape())
        spine.setVisible(false);
        spine.setName("buben");
        spine.setAssetName("grandpa");
        spine.setAssetSource("grandpa");
        spine.setSkinNames(arrayOf("buben.skel"))
        spine.setIdleAnimation("animation");
        spine.setScale(1.0f);
        spine.loadThen({
            attachActor(this, spine, it)
        });
    }
}
