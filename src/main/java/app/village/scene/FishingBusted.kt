/*
 * Plays a paired scene for a fishing-scene actor and a grandpa actor, both started at once. The
 * fishing side turns around, stands its cat, runs off 200 units, walks back to its tree fishing
 * spot and sits. The grandpa side plays a season-dependent wake-up and busted clip, then returns
 * to a sleeping state and starts random fishing. Each side ends its queue with a FinishAction.
 */
package app.village.scene

import animal.behavior.DogPose
import animal.move.AnimationAction
import animal.move.BarrierCommand
import animal.move.FinishAction
import animal.move.GoWalkAction
import cat.behavior.Cat
import cat.behavior.ChangePoseActivity
import cat.behavior.FishingScene
import cat.behavior.TreeFishingScript
import geom.Vector2
import script.ActionEvent
import util.Angles
import village.fishing.FishingActions
import village.grandpa.GrandpaBaseScene
import village.life.Actor

class FishingBusted(a: Actor, b: Actor) : PairBehavior(a, b, StartMode.BOTH) {
    override fun thinkingA(s: Actor) {
        require(s is FishingScene)
        val cat = s.glActor() as Cat
        s.addAction(BarrierCommand())
        s.startAnimation("scene/fisher/fishing_busted")
        // When the callback fires, the actor turns to face the opposite way and the cat is set
        // back to standing; the event argument is not used.
        s.addCallback { finishFishing(s, cat, it) }
        s.addAction(AnimationAction("run"))
        // Target is 200 units toward smaller world X at the same Z, e.g. from (500, 80) the cat
        // runs to (300, 80).
        val go = GoWalkAction(Vector2(s.glActor().getWorldX() - 200, s.glActor().getWorldZ()))
        go.setWaitCycle(true)
        s.addAction(go)
        s.addAction(AnimationAction("walk"))
        // The walk back uses exact positioning to the point TreeFishingScript gives for this
        // scene, so the SIT pose is applied there.
        val go2 = GoWalkAction(TreeFishingScript(s).targetFor(s))
        go2.setExact(true)
        s.addAction(go2)
        s.addAction(ChangePoseActivity(DogPose.SIT))
        s.addAction(FinishAction())
    }

    override fun thinkingB(s: Actor) {
        check(s is GrandpaBaseScene)
        // Only the season id "winter" picks the winter_fishing clip paths, for both clips; any
        // other season uses the plain names.
        val winter = s.context.getSeasonInfo().getSeasonId() == "winter"
        s.addAction(BarrierCommand())
        s.script().clearView()
        s.addAnimation(if (winter) "winter_fishing/sleep/finish" else "fishing_sleep_end")
        s.addAnimation(if (winter) "winter_fishing/sleep/fishing_cat_busted" else "fishing_cat_busted")
        // The state is set to fishing_sleep before RANDOM fishing starts; the cast to
        // GrandpaBaseScene holds because thinkingB checked it.
        s.addCallback { startRandomFishing(s, it) }
        s.addAction(FinishAction())
    }

    private fun finishFishing(actor: Actor, cat: Cat, it: ActionEvent) {
        actor.setDirection(Angles.opposite(actor.getDirection()))
        cat.applyPose(DogPose.STAND)
    }

    private fun startRandomFishing(actor: Actor, it: ActionEvent) {
        actor.stateMachine().setState("fishing_sleep")
        (actor as GrandpaBaseScene).fishing().startFishing(FishingActions.Mode.RANDOM)
    }
}
