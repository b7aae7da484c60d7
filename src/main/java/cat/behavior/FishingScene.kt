package cat.behavior

import animal.behavior.DogPose
import app.village.scene.FishingBusted
import events.EventSource
import ixritix.IxriTix
import village.grandpa.GrandpaBaseScene
import spot.Spot
import kotlin.random.Random

/** The gate's name for the cat's fishing at the tree. */
typealias TreeFishingBehavior = FishingScene

/**
 * The cat fishes at the tree, by grandpa's fishing place. On entering it asks whether grandpa is
 * asleep at his rod ("interaction_request"); a fishing grandpa answers with
 * "interaction_response" = 1, and the cat is caught at it (FishingBusted). Unanswered, it fishes
 * a few casts and goes.
 */
class FishingScene(actor: IxriTix) : CatScript(actor), EventSource.EventListener {
    private var casts = Random.nextInt(3, 6)
    private var busted = false

    override fun onEnter() {
        setPose(DogPose.SIT)
        cat.setSpotType(Spot.Type.TREE)
        events().subscribe("interaction_response", this)
        // Grandpa answers only while he sleeps at his rod (he ignores it otherwise), so the cat asks then.
        if (events().isActive("fishing_sleep")) events().post(EventSource.DogEvent("interaction_request", this))
    }

    override fun onEvent(o: Any?) {
        val event = o as EventSource.DogEvent
        val grandpaScene = event.getSender() as? GrandpaBaseScene ?: return
        if (busted || event.getValue() != 1f) return
        busted = true
        events().unsubscribe(this)
        FishingBusted(this, grandpaScene).start()
    }

    override fun onUpdate() {
        if (casts > 0) {
            casts--
            addAnimation("scene/fisher/default")
        }
    }

    override fun onExit() {
        events().unsubscribe(this)
        cat.setSpotType(Spot.Type.GROUND)
    }
}
