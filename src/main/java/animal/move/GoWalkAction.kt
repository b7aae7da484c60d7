/*
 * Turns one walk request into a list of lower-level commands, inserts them at the front of the
 * script's command queue, then completes itself. The request is either a route node index plus an
 * offset, or an absolute point that start converts to an offset from node 0. start measures the
 * horizontal distance to go and decides whether the actor must reverse or end facing a set
 * direction. From that it queues turns, blend clips, moves with optional braking and a closing
 * stop, bracketed by enable and disable commands.
 */
package animal.move

import animal.behavior.AnimalScript
import animal.move.JumpMoveAction.Mode.MOVE_OFFSET
import util.Angles
import geom.Vector2
import spine.SpineScript

class GoWalkAction : BaseCommand {
   private val targetIndex: Int
   private val offset: Vector2
   private var destPoint: Vector2 = Vector2()
   private val script get() = actor
   /**
    * The JvmName renames stop the generated property setters from clashing with the explicit setX
    * methods that have the same JVM signature.
    */
   @set:JvmName("assignStop")
   var stop = false
   @set:JvmName("assignExact")
   var exact = false
   @set:JvmName("assignWaitCycle")
   var waitCycle = false
   @set:JvmName("assignWalkAfterRun")
   var walkAfterRun = false
   var direction: Int = 0

   constructor(targetIndex: Int, offset: Vector2) {
      this.targetIndex = targetIndex
      this.offset = offset
   }

   /**
    * An index of -1 marks the absolute-point form, which both getName2 and start check.
    */
   constructor(destPoint: Vector2) : this(-1, Vector2()) {
      this.destPoint = destPoint
   }

   fun setStop(value: Boolean) {
      stop = value
   }

   fun setExact(value: Boolean) {
      exact = value
   }

   fun setWaitCycle(value: Boolean) {
      waitCycle = value
   }

   fun setWalkAfterRun(value: Boolean) {
      walkAfterRun = value
   }

   override fun getName2(): String {
      return if (targetIndex == -1) "go($destPoint, stop=$stop, exact=$exact, waitCycle=$waitCycle)"
      else "go($targetIndex, offset=$offset, stop=$stop, exact=$exact, waitCycle=$waitCycle)"
   }

   private fun addStepAction(list: MutableList<BaseCommand>, dir: Int) {
      val a = script
      if (a is AnimalScript) {
         list.add(a.TurnAction(dir))
      } else if (a is SpineScript) {
         list.add(a.SpineStep(dir))
      }
   }

   override fun start() {
      require(script.actor.isInitialized) { "Actor ${script.actor.name} is not spawned" }

      val list = mutableListOf<BaseCommand>()
      // An absolute point becomes an offset from route node 0, because the moves below take a node
      // index plus an offset.
      val index = targetIndex.coerceAtLeast(0)
      val dstOffset = if (targetIndex < 0) destPoint.minus(script.route.getNode(index).position) else offset
      val dstPos = if (targetIndex < 0) destPoint else script.route.getNode(targetIndex).position.relativeTo(dstOffset)
      // Only the x axis decides direction and distance. rotate is set when a nonzero end direction
      // differs from the direction of travel.
      val x = dstPos.array()[0] - script.position.array()[0]
      val moveDirection = Angles.directionOf(x)
      val dirChange = moveDirection != script.facing
      val rotate = direction != 0 && moveDirection != direction
      // Without rotation, a short enough distance completes the command with nothing queued: under
      // 5 units normally, so x = 3 finishes at once, or under 1e-6 when exact.
      if (!rotate && Math.abs(x) < (if (exact) 1.0E-6f else 5f)) {
         complete()
         return
      }

      var animName = script.actor.trackAnimationNames[0].substringBefore('/')
      if (animName.length == 0) {
         animName = script.actor.baseAnimationName
      }
      // An actor that reverses while track 0 is free and playing walk or run, and that name
      // differs from its base animation, first plays a blend clip picked by the base animation.
      if (dirChange && script.tracks.isFree(0) && listOf("walk", "run").contains(animName) && script.actor.baseAnimationName != animName) {
         when (script.actor.baseAnimationName) {
            "walk" -> list.add(PlaySpineAction("run/run_walk").apply { setTargetPoint(dstPos) })
            "run" -> list.add(PlaySpineAction("run/walk_run").apply { setTargetPoint(dstPos) })
         }
      }
      if (dirChange) {
         addStepAction(list, moveDirection)
      } else if (animName == "idle" || animName == "stand" || animName.length == 0) {
         val isRun = script.actor.baseAnimationName == "run"
         list.add(SetAutoTurnAction(isRun))
      }

      list.add(SetEnabledAction(true))
      if (stop) {
         val stopAn = script.actor.baseAnimationName + "/stop"
         val trackAn = if (script.spineHost.getState().hasAnimation(stopAn)) stopAn
         else script.actor.baseAnimationName + "/end"
         val stopDuration = script.actor.getAnimationDuration(trackAn)
         // The stop clip's duration serves as braking distance against the walk; for example x =
         // 10 and stopDuration = 2 gives -2, or -2.8 when exact, so the move aims that far short.
         var dstOffsetX = -(Math.signum(x) * stopDuration)
         if (exact) {
            dstOffsetX *= 1.4f
         }
         // With a final rotation, the move aims past the offset by the braking distance: x = 10
         // and dstOffsetX = -2 gives offset x + 2. Without rotation, the move is skipped when the
         // actor is already within braking distance.
         if (rotate) {
            list.add(JumpMoveAction(index, MOVE_OFFSET).also { c ->
               c.setWaitCycle(true)
               c.setDestination(Vector2(dstOffset.array()[0] - dstOffsetX, dstOffset.array()[1]))
            })
         } else if (Math.abs(x) > Math.abs(dstOffsetX)) {
            list.add(JumpMoveAction(index, MOVE_OFFSET).also { c ->
               c.setWaitCycle(waitCycle && !exact)
               c.setDestination(Vector2(dstOffset.array()[0] + dstOffsetX, dstOffset.array()[1]))
            })
         }
         if (rotate) {
            addStepAction(list, direction)
         }
         if (rotate && exact) {
            list.add(JumpMoveAction(index, Vector2(dstOffset.array()[0] - dstOffsetX, dstOffset.array()[1])))
         }
         if (exact && Math.abs(x) < stopDuration) {
            // The last argument is the fraction of braking still needed; for example x = 1 and
            // stopDuration = 2 gives 0.5.
            list.add(StopMoveCommand(exact, dstPos.array()[0], Math.abs(x) / stopDuration))
         } else {
            list.add(StopMoveCommand(exact, dstPos.array()[0]))
         }
      } else {
         val c = JumpMoveAction(index, MOVE_OFFSET)
            .apply {
               setExact(exact)
               setDestination(dstOffset)
            }

         list.add(c)
         if (rotate) {
            addStepAction(list, direction)
         }
      }
      // A plain walk with waitCycle set also queues a track wait that has its wait-cycle flag on.
      if (!stop && !exact && waitCycle) {
         val c = WaitTracksCommand().apply {
            setWaitCycle(true)
         }
         list.add(c)
      }
      // When the current track animation is run, walkAfterRun adds a blend back to walk.
      if (walkAfterRun && animName == "run") {
         list.add(PlaySpineAction("run/run_walk"))
         list.add(AnimationAction("walk"))
      }

      list.add(SetEnabledAction(false))
      // Inserting at index 0 places these commands, in list order, before anything already in the
      // queue.
      script.commandQueue.insertAll(0, list)
      complete()
   }
}
