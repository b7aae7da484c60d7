/*
 * Moves an animal to a Target in two stages. onStart either snaps the actor onto the target's
 * placement, or queues a stand pose, a walk animation and a GoWalkAction to the target's point.
 * onArrived then calls goToTarget and finishes the script. For a ScriptTarget, goToTarget picks a
 * point matching the current facing and passes its index to goToIndex, either at once or through
 * the target's onReady callback. When debugging is on, a lazily built translucent marker shows the
 * walk destination.
 */
package animal.move

import animal.behavior.AnimalActor
import animal.behavior.AnimalGate
import animal.behavior.AnimalScript
import animal.behavior.DogPose
import animal.behavior.TransitionScript
import util.Angles
import core.Defaults
import geom.Vector2
import village.location.Location.Kind as LevelId
import rs.lib.mp.pixi.Graphics
import ixritix.IxriTix
import util.ArrayUtil
import village.life.CheckResult
import village.life.ScriptTarget
import village.life.Target
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class GoTargetAction(
   actor: IxriTix,
   private val target: Target,
) : AnimalScript("goTarget", actor) {

   private var placed = false
   private var debugEnabled = Defaults.debugEnabled

   // marker shown at the walk destination while debugging
   private val debugActor: LandscapeActor by lazy {
      val landscape = actor.landscapeView
      val container = Graphics().apply {
         color = 0x4e8c
         alpha = 0.5f
         lineWidth = 5f
      }
      LandscapeActor(landscape, container).apply {
         name = "debugDestination"
         isZOrderUpdateEnabled = true
      }
   }

   override fun checkActivity(activity: String): CheckResult {
      return CheckResult.PASS
   }

   /**
    * Reading debugActor here builds the lazy marker if it does not exist yet. Detaching it before
    * super.start() removes a marker that an earlier onStart left attached.
    */
   override fun start() {
      // destroy debug actor
      debugActor.parent?.removeChild(debugActor)
      super.start()
   }

   override fun onStart() {
      require(actor.isInitialized) { "Actor ${actor.name} is not spawned" }

      if (placed) {
         val (pos, dir) = target.placeFor(this)
         actor.worldPositionXZ = pos
         actor.direction = dir
         goToTarget()
      } else {
         // Inertia is switched off before the walk. x and dir come from placeAt, while z comes
         // from the route. The target's stop, wait-cycle and exact flags are copied onto the
         // queued walk.
         motion.inertiaMode = IxriTix.InertiaMode.NO_INERTIA
         val (x, dir) = target.placeAt(this)
         val z = target.zAt(route)
         (actor as? AnimalActor)?.let { a: AnimalActor ->
            a.getPoseCommand(DogPose.STAND)?.let { addCommand(it) }
         }
         addCommand(AnimationAction("walk"))
         addCommand(GoWalkAction(Vector2(x, z)).apply {
            setStop(target.isStop())
            setWaitCycle(target.isWaitCycle())
            setExact(target.isExact())
            direction = dir
         })
         if (debugEnabled) {
            view.requireParent().addChild(debugActor)
            debugActor.worldPositionXZ = Vector2(x, z + 1f)
         }
      }
   }

   override fun onArrived() {
      goToTarget()
      finishScript()
   }

   private fun goToTarget() {
      val t = target
      if (t is ScriptTarget) {
         // Only points matching the current facing are candidates; with none, p and i are
         // null and no turn is queued.
         var p: Target.Point? = ArrayUtil.pickOne(t.points().filter { it.matches(facing) }.toTypedArray())
         val i = p?.index

         if (!t.isReady()) {
            i?.let { goToIndex(it) }
         } else {
            if (t.levelId != LevelId.UNDEF) {
               val a = actor
               val s = if (a is AnimalActor) a else null
               // A target bound to a defined level must be on the same level as an AnimalActor, or
               // this throws; other actor types skip the check.
               if (s != null && t.levelId != s.levelInfo.id) {
                  throw IllegalStateException("target.levelId=${t.levelId} mismatch to s.levelInfo.id=${s.levelInfo.id}, target=$t")
               }
            }
            t.onReady { i?.let { goToIndex(it) } }
         }
      }
   }

   private fun goToIndex(index: Int) {
      val a = actor
      // An AnimalActor gets a TransitionScript when the index needs one. Otherwise a turn is
      // queued only if the index differs from facing, and that path requires the target to also be
      // an AnimalGate, or the cast throws.
      if (a is AnimalActor && Angles.needsTransition(index)) {
         addAction(TransitionScript(a, index))
      } else if (index != facing) {
         addCommand((target as AnimalGate).createTurnAction(index))
      }
   }
}
