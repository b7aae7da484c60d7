/*
 * Sets up a repeating grandpa scene that snaps him to the start, stands him at location 2 and
 * holds him there with an endless delay. A firewood skeleton is loaded separately and added to the
 * view once it is ready.
 */
package village.grandpa

import animal.move.DelayAction
import animal.move.StopMoveCommand
import mood.Mood
import ixritix.IxriTix

class TestbedScene(actor: IxriTix, mood: Mood) : GrandpaBaseScene("grandpa_testbed", actor) {

    companion object {
        private fun attachActor(scene: TestbedScene, spine: IxriTix, unused: IxriTix) {
            val viewBounds = scene.getView()
            if (!viewBounds.isDisposed) {
                viewBounds.getContent().addChild(spine);
            }
        }
    }

    private var sceneStage = 1

    init {
        setStartMode(1);
        setRepeating(true);
    }

    /**
     * Always reports start type 2.
     */
    override fun randomStartType(): Int {
        return 2;
    }

    override fun onEnter() {
        snapToStart()
        startFireSequence()
    }

    /**
     * The delay is marked endless with a repeat count of 2, and a stop-move command is queued
     * after it.
     */
    fun startFireSequence() {
        standAt(2);
        val action = DelayAction(0);
        action.setRepeatCount(2);
        action.setEndless(true);
        addAction(action);
        addAction(StopMoveCommand());
    }

    /**
     * Empty, so nothing is added when the queue runs out.
     */
    override fun addIdleTasks() {
    }

    /**
     * The firewood skeleton starts hidden and is added to the view from the load callback.
     */
    override fun setupActor() {
        super.setupActor()
        val spine = IxriTix(getLandscape())
        spine.setVisible(false);
        spine.setName("firewood");
        spine.setAssetName("grandpa");
        spine.setAssetSource("grandpa");
        spine.setSkinNames(arrayOf("firewood.skel"))
        spine.setIdleAnimation("animation");
        spine.setScale(1.0f);
        spine.loadThen({
            attachActor(this, spine, it)
        });
    }
}
