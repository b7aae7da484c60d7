/*
 * Poses the village cast for still shots and starts moving per-season behaviour for music tracks.
 * applyShot and applyTrack are the only public entry points. Each one matches an id string to a
 * setup method, which passes one callback per character to that character's loadThen, and the
 * callback receives the loaded actor. Shot callbacks place an actor relative to a numbered
 * scene-map spot, set a Spine animation, stop it at a fixed track time and often tint it, so the
 * frame stays still. Track callbacks queue tasks or scripts on characters instead, and the mixer
 * settings follow every track call.
 */
package village.life

import ixritix.DogBehaviour
import app.GlobalFlags
import cat.behavior.TreeCatchBirdScript
import cat.behavior.YawningScript
import color.ColorMath
import cow.GrazeTask
import dog.BenchTask
import dog.TimedTask
import dog.TreeTask
import app.grandma.BenchActor
import app.grandma.GrandmaMilkCow
import village.grandpa.AutumnTask
import village.grandpa.FishingScene
import village.grandpa.GrandpaSki
import village.grandpa.JumpTask
import horse.WalkTask
import geom.Vector2
import rs.core.task.DelayTask
import rs.core.task.TaskEvent
import scene.SceneMap
import names.SlotNames

/**
 * Holds only the VillageLifePart, and landscape and sceneMap are read through it on each access.
 * landscape throws ClassCastException if the part's landscape is not a VillageLandscape.
 */
class VillageShotController(private val life: VillageLifePart) {
    val landscape: VillageLandscape
        get() = life.landscape as VillageLandscape
    val sceneMap: SceneMap
        get() = life.sceneMap

    /**
     * An id that matches no branch does nothing.
     */
    fun applyShot(shotId: String) {
        when (shotId) {
            "village_summer" -> setupSummerShot()
            "village_new_year" -> setupNewYearShot()
        }
    }

    fun applyTrack(trackId: String) {
        when (trackId) {
            "autumn" -> setupAutumnTrack()
            "summer" -> setupSummerTrack()
            "winter" -> setupWinterTrack()
        }
        // The mixer settings run for every trackId, including one that matched no branch. Only the
        // low-pass switch depends on the id: it is on for "autumn" and off for anything else.
        val mixer = landscape.soundContext.soundManager.mixer
        mixer.setLowPass(trackId == "autumn")
        mixer.setVolume(0.16f)
        mixer.setCutoff(250f)
        mixer.setFadeTime(0.5f)
    }

    private fun setupNewYearShot() {
        GlobalFlags.isShotMode = true
        // Throws IllegalStateException when the part has no snowman. A snowman without a parent is
        // attached to the registry here, because its parent is cast to DogBehaviour further down,
        // and a null parent there also throws.
        val snowman = life.snowman ?: error("Required value was null.")
        if (snowman.parent == null) {
            life.registry.addChild(life.snowman)
        }
        landscape.context.model.light.setLevel(0.25)
        landscape.context.ambient.setColor(7109002)
        val camera = landscape.view.camera
        // Aims at 68% of the camera width and 100 scaled pixels above its bottom edge. With width
        // 1000, height 600 and pixelRatio 2, that is (680, 400).
        camera.lookAt = Vector2(camera.width * 0.68f, camera.height - 100 * landscape.view.pixelRatio)
        camera.fov = 60f
        camera.invalidate()
        camera.update()
        life.tree.setVisible(false)
        snowman.setPlaying(false)
        // The snowman's parent is the actor that is turned to direction 2, moved 40 along x and
        // made non-interactive, while the tint below goes on the snowman itself.
        val snowmanActor = snowman.parent as DogBehaviour? ?: error("Required value was null.")
        snowmanActor.setDirection(2)
        snowmanActor.setX(snowmanActor.x + 40f)
        snowmanActor.setY(snowmanActor.y)
        snowmanActor.setInteractive(false)
        val snowmanColor = snowman.requestColorTransform()
        ColorMath.tint(snowmanColor, 8422819, 1f)
        snowman.setColorTransform(snowmanColor)

        landscape.viewport.setStart(550f)
        landscape.viewport.setEnd(690f)

        // Every zone light is overridden and switched off first, then zones 0, 2 and 3 are
        // switched back on. This needs at least four zones, or the indexing throws.
        for (zone in landscape.zoneManager.zones) {
            zone.light.isOverridden = true
            zone.light.setOn(false)
        }
        landscape.zoneManager.zones[0].light.setOn(true)
        landscape.zoneManager.zones[2].light.setOn(true)
        landscape.zoneManager.zones[3].light.setOn(true)
        landscape.weatherEffects.setIntensity(60f)

        // q is spot 0's location with its second component raised by 50, and grandpa and grandma
        // both use it. With spot 0 at (300, 200), q is (300, 250): grandma stands at x 300,
        // grandpa at x 220, and both are at z 250.
        val q = Vector2(sceneMap.getSpot(0).location).apply {
            this.data[1] = this.data[1] + 50f
        }

        life.grandpa.loadThen { applyWinterConfusedSkin(q, 11579568, it) }
        life.grandma.loadThen { applyWinterSkin(q, 11579568, it) }
        life.dog.loadThen { this.setupHowlingActor(this, 11117711, it) }
        life.cat.loadThen { this.setupSittingActor(this, 11117711, it) }
    }

    /**
     * Unlike the new-year shot, this leaves GlobalFlags, camera, lights and weather as they are
     * and only poses five characters.
     */
    private fun setupSummerShot() {
        life.grandpa.loadThen { setupBenchSleep(this, it) }
        life.grandma.loadThen { setupBenchIdle(this, it) }
        life.dog.loadThen { setupLyingActor(this, it) }
        life.cat.loadThen { this.setupTreeIdle(this, it) }
        life.cow.loadThen { setupPastureGrazing(this, it) }
    }

    private fun setupWinterTrack() {
        life.grandpa.loadThen { addRunThroughTask(this, it) }
        life.grandma.loadThen { setVillagerDelay(this, it) }
        life.dog.loadThen { addTimedTask(this, it) }
        life.cat.loadThen { addYawningScript(this, it) }
        life.horse.loadThen { addWalkTask(this, it) }
    }

    private fun setupSummerTrack() {
        life.grandpa.loadThen { addGoldenFishItem(this, it) }
        life.grandma.loadThen { addBenchActor(this, it) }
        life.dog.loadThen { addTreeTask(this, it) }
        life.cow.loadThen { addGrazeTask(this, it) }
    }

    /**
     * The cow's callback does not act on the cow. It waits for grandma to load and then gives her
     * the milk script.
     */
    private fun setupAutumnTrack() {
        life.grandpa.loadThen { addAutumnItem(this, it) }
        life.cow.loadThen { scheduleInstantMilk(this, it) }
        life.cat.loadThen { addTreeCatchBirdScript(this, it) }
        life.dog.loadThen { addBenchTask(this, it) }
    }

    private fun scheduleInstantMilk(
        controller: VillageShotController,
        a: DogBehaviour
    ) {
        controller.life.grandma.loadThen { addInstantMilk(controller, it) }
    }

    private fun addInstantMilk(
        controller: VillageShotController,
        actor: DogBehaviour
    ) {
        val life = controller.life
        // The GrandmaMilkCow script is built for grandma, in its instant_milk mode, and runs on
        // her.
        val item = GrandmaMilkCow(life.grandma)
        item.milkMode = "instant_milk"
        item.setPriority(r3.y_2.d(3))
        life.grandma.runScript(item)
    }

    private fun addTreeCatchBirdScript(controller: VillageShotController, a: DogBehaviour) {
        val script = TreeCatchBirdScript(a)
        controller.life.cat.runScript(script)
    }

    private fun addBenchTask(controller: VillageShotController, a: DogBehaviour) {
        controller.life.dog.runScript(BenchTask(controller.life.dog))
    }

    private fun applyWinterConfusedSkin(
        q: Vector2,
        color: Int,
        a: DogBehaviour
    ) {
        // Only this grandpa pose rewrites the tinted slots' transforms, and it does so before the
        // winter2 skin is set and the skeleton is returned to its setup pose. Grandma's
        // applyWinterSkin changes the skin without these steps.
        val spine = a.spineObject
        for (slotName in SlotNames.tintedSlots()) {
            spine.setSlotColorTransform(slotName, floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f))
        }
        a.spineObject.getSkeleton().setSkin("winter2")
        spine.getSkeleton().setToSetupPose()
        a.setWorldX(q.data[0] - 80f)
        a.setWorldZ(q.data[1])
        a.setDirection(2)
        // The animation is set without looping, stopped, then moved to 124 / 30f, about 4.13, so
        // the actor holds that single pose. Counting 30 per second, that is frame 124. Every shot
        // pose below uses the same set, stop and seek steps with its own frame number.
        val track = spine.setAnimation(0, "patty_cake/confused", false)
        track.stop()
        track.setTrackTime(124 / 30f)
        // The transform is requested from the spine, passed to ColorMath.tint with the given color
        // at strength 1, then set back on the spine. Each tinted pose repeats these three steps.
        val spineColor = spine.requestColorTransform()
        ColorMath.tint(spineColor, color, 1f)
        spine.setColorTransform(spineColor)
    }

    private fun applyWinterSkin(q: Vector2, color: Int, a: DogBehaviour) {
        a.spineObject.getSkeleton().setSkin("winter")
        a.setWorldX(q.data[0])
        a.setWorldZ(q.data[1])
        a.setDirection(1)
        val spine = a.spineObject
        val track = spine.setAnimation(0, "patty_cake/confused", false)
        track.stop()
        track.setTrackTime(124 / 30f)
        val spineColor = spine.requestColorTransform()
        ColorMath.tint(spineColor, color, 1f)
        spine.setColorTransform(spineColor)
    }

    private fun setupHowlingActor(controller: VillageShotController, color: Int, a: DogBehaviour) {
        // The dog stands at spot 13's x less 90 and z less 540, and the howl is held at 56 / 30f,
        // about 1.87.
        val q = controller.sceneMap.getSpot(13).location
        a.setWorldX(q.data[0] - 90f)
        a.setWorldZ(q.data[1] - 540f)
        a.setVisible(true)
        a.setDirection(1)
        val spine = a.spineObject
        val track = spine.setAnimation(0, "idle/howls", false)
        track.stop()
        track.setTrackTime(56 / 30f)
        val spineColor = spine.requestColorTransform()
        ColorMath.tint(spineColor, color, 1f)
        spine.setColorTransform(spineColor)
    }

    private fun setupSittingActor(controller: VillageShotController, color: Int, a: DogBehaviour) {
        // The cat is placed at spot 0's x less 140 and z plus 50, which is the same z the
        // grandparents get from q in setupNewYearShot.
        val q = controller.sceneMap.getSpot(0).location
        a.setWorldX(q.data[0] - 140f)
        a.setWorldZ(q.data[1] + 50f)
        a.setDirection(2)
        val spine = a.spineObject
        val track = spine.setAnimation(0, "sit/sit_lick_front_start", false)
        track.stop()
        // 0 / 30f is 0, so this pose holds the first frame of the animation.
        track.setTrackTime(0 / 30f)
        val spineColor = spine.requestColorTransform()
        ColorMath.tint(spineColor, color, 1f)
        spine.setColorTransform(spineColor)
    }

    private fun setupBenchSleep(controller: VillageShotController, a: DogBehaviour) {
        val q = controller.sceneMap.getSpot(34).location
        // Grandpa and grandma both use spot 34 and z plus 65, and their x values differ only by
        // what benchController.getSeatOffset returns for each actor. Here the sleep animation is
        // held at 60 / 30f, which is 2.
        a.setWorldX(q.data[0] + controller.life.benchController.getSeatOffset(a))
        a.setWorldZ(q.data[1] + 65f)
        a.setVisible(true)
        a.setDirection(1)
        val track = a.spineObject.setAnimation(0, "bench/bench_sleep_start", false)
        track.stop()
        track.setTrackTime(60 / 30f)
    }

    private fun setupBenchIdle(controller: VillageShotController, a: DogBehaviour) {
        val q = controller.sceneMap.getSpot(34).location
        a.setWorldX(q.data[0] + controller.life.benchController.getSeatOffset(a))
        a.setWorldZ(q.data[1] + 65f)
        a.setVisible(true)
        a.setDirection(1)
        val track = a.spineObject.setAnimation(0, "bench/idle", false)
        track.stop()
        track.setTrackTime(0 / 30f)
    }

    private fun setupLyingActor(controller: VillageShotController, a: DogBehaviour) {
        // The lying dog is placed 180 along x from spot 5, at the spot's own z.
        val q = controller.sceneMap.getSpot(5).location
        a.setWorldX(q.data[0] + 180f)
        a.setWorldZ(q.data[1])
        a.setVisible(true)
        a.setDirection(1)
        val track = a.spineObject.setAnimation(0, "idle/lie_default", false)
        track.stop()
        track.setTrackTime(0 / 30f)
    }

    private fun setupTreeIdle(controller: VillageShotController, a: DogBehaviour) {
        val q = controller.sceneMap.getSpot(8).location
        // setWorldPositionXZ takes spot 8's location without any offset.
        a.setWorldPositionXZ(q)
        a.setVisible(true)
        a.setDirection(2)
        val track = a.spineObject.setAnimation(0, "idle/tree_idle", false)
        track.stop()
        track.setTrackTime(0 / 30f)
    }

    private fun setupPastureGrazing(controller: VillageShotController, a: DogBehaviour) {
        val q = controller.sceneMap.getSpot(42).location
        a.setWorldX(q.data[0] + 150f)
        a.setWorldZ(q.data[1])
        a.setVisible(true)
        a.setDirection(1)
        val spine = a.spineObject
        val spineColor = spine.requestColorTransform()
        // The cow gets no fixed tint. Its transform goes to the view's light model with its
        // distanceMeters and the "ground" key, and is then applied with applyColorTransform
        // instead of setColorTransform.
        controller.landscape.view.lightModel.applyLight(spineColor, a.distanceMeters, "ground")
        spine.applyColorTransform()
        val track = spine.setAnimation(0, "pasture/default_head_pinching_grass", false)
        track.stop()
        track.setTrackTime(0 / 30f)
    }

    private fun addGoldenFishItem(controller: VillageShotController, actor: DogBehaviour) {
        // The outfit changes before the fishing scene is queued with priority 1 and the goldenFish
        // target.
        controller.life.grandpa.setOutfit("naked_flowers")
        val fishingScene = FishingScene(controller.life.grandpa)
        fishingScene.setPriority(1)
        fishingScene.fishingTarget = "goldenFish"
        controller.life.grandpa.runScript(fishingScene)
    }

    private fun addBenchActor(controller: VillageShotController, actor: DogBehaviour) {
        controller.life.grandma.runScript(BenchActor(controller.life.grandma, 0).apply {
            setPriority(1)
        })
    }

    private fun addTreeTask(controller: VillageShotController, actor: DogBehaviour) {
        // The dog is placed at spot 18's x less 180 and z less 10, facing direction 2, before
        // TreeTask is queued on it.
        val location = controller.life.sceneMap.getSpot(18).location
        actor.setWorldX(location.data[0] - 180f)
        actor.setWorldZ(location.data[1] - 10f)
        actor.setVisible(true)
        actor.setDirection(2)
        val task = TreeTask(controller.life.dog)
        controller.life.dog.runScript(task)
    }

    private fun addGrazeTask(controller: VillageShotController, actor: DogBehaviour) {
        val task = GrazeTask(controller.life.cow, 0)
        task.setMode("far_graze")
        controller.life.cow.runScript(task)
    }

    private fun addRunThroughTask(controller: VillageShotController, actor: DogBehaviour) {
        // The ski script uses the loaded actor, while the delay and the later jump go through
        // life.grandpa.
        val grandpaSki = GrandpaSki(actor).apply {
            setPriority(1)
            setMode("run_through")
        }
        // the jump starts once the delay has run out
        val timerTask = DelayTask(2700).apply {
            setOnFinishCallbackFun { jumpAfterRun(actor, controller, it) }
            start()
        }
        controller.life.grandpa.runScript(grandpaSki)
    }

    private fun jumpAfterRun(
        actor: DogBehaviour,
        controller: VillageShotController,
        event: TaskEvent
    ) {
        // The jump uses priority 1, the same as the ski script, and is queued on grandpa only when
        // the delay finishes.
        val jumpTask = JumpTask(actor).apply {
            setPriority(1)
            setAction("jump")
        }
        controller.life.grandpa.runScript(jumpTask)
    }

    private fun setVillagerDelay(controller: VillageShotController, actor: DogBehaviour) {
        controller.life.grandma.setDelay(r3.y_2.d(3))
    }

    private fun addTimedTask(controller: VillageShotController, actor: DogBehaviour) {
        // TimedTask is built with 0 and queued on the dog with no further settings.
        val task = TimedTask(controller.life.dog, 0)
        controller.life.dog.runScript(task)
    }

    private fun addYawningScript(controller: VillageShotController, a: DogBehaviour) {
        val script = YawningScript(a)
        controller.life.cat.runScript(script)
    }

    private fun addWalkTask(controller: VillageShotController, actor: DogBehaviour) {
        // The horse's WalkTask is built with 6 and the far_walk mode, much as the cow's GrazeTask
        // uses 0 and far_graze.
        val task = WalkTask(controller.life.horse, 6)
        task.setMode("far_walk")
        controller.life.horse.runScript(task)
    }

    private fun addAutumnItem(controller: VillageShotController, actor: DogBehaviour) {
        // Grandpa's scripts are cancelled before AutumnTask is queued with priority 1 and the
        // autumn season. No other track setup in this class cancels scripts first.
        controller.life.grandpa.cancelScripts()
        val task = AutumnTask(controller.life.grandpa, 1)
        task.setPriority(1)
        task.setSeason("autumn")
        controller.life.grandpa.runScript(task)
    }

}
