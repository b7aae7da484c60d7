/*
 * Base behaviour for an animal actor: it decides where the animal goes next and queues movement
 * and animation commands to get there. chooseDestination hands a ChillScript either a TargetGate
 * ahead, whose script is a TransitionScript to another level, or a TurnGate that exits or turns
 * around. The inner commands, scripts and gates all act on the enclosing script's body, facing and
 * command queue.
 */
package animal.behavior

import animal.move.AnimationAction
import animal.move.BaseCommand
import animal.move.GoWalkAction
import animal.move.LeaveAction
import animal.move.RemoveAction
import village.life.Actor
import actor.ActorGate
import actor.Gate
import actor.Verdict
import cat.behavior.CatScript
import geom.Geometry
import util.Angles
import scene.Level
import scene.target
import scene.Viewport
import script.Script
import ixritix.AnimationEvent
import ixritix.IxriTix
import util.Lists
import math.Transform
import geom.Vector2
import village.location.Location
import kotlin.math.abs
import kotlin.random.Random

abstract class AnimalScript(id: String, actor: IxriTix) : Actor(id, actor) {
    val level: Location.Kind get() = animal.place

    override fun getTags(): Set<String> {
        return super.getTags() + setOf("run/walk_run", "run/run_walk")
    }

    /**
     * Gate links are offered only where this allows the move from the current level to the link's
     * target level; the base allows all moves.
     */
    open fun canTransition(from: Location.Kind, to: Location.Kind): Boolean {
        return true
    }

    /**
     * Built anew on each read: null on an UNDEF level, otherwise createGate's result, which is
     * null unless a subclass overrides it.
     */
    val turnGate: ActorGate?
        get() {
            return if (level == Location.Kind.UNDEF) null else createGate()
        }

    /**
     * The choice is uniform over link ids, not gates: each id keeps the last gate found with it,
     * and null means no gate ahead qualifies.
     */
    fun pickGate(): Gate? {
        val byDirection = getAttachmentsByDirection()
        if (byDirection.isEmpty()) return null
        val index = Random.nextInt(byDirection.size)
        return byDirection.getValue(byDirection.keys.elementAt(index))
    }

    /**
     * A turn is needed if either direction is 0 or they differ by at least 90: 30 to 150 differs
     * by 120 and gets the turn clip, while 45 to 90 returns null.
     */
    override fun getTurnAnimations(cur: String, next: String): Array<String>? {
        val curDirection: Int = directionOf(cur)
        val nextDirection: Int = directionOf(next)
        val needsTurn = curDirection == 0 || nextDirection == 0 || abs(curDirection - nextDirection) >= 90
        return if (needsTurn) arrayOf("${ixriTix.animationName}/turn") else null
    }

    /**
     * Leaving a turn clip, such as walk/turn, or a walk/transition/ clip switches with no blend
     * time.
     */
    override fun getTransitionTime(cur: String, next: String): Float {
        if (cur.substringAfterLast("/").contains("turn")) return 0f
        if (cur.startsWith("walk/transition/")) return 0f
        return super.getTransitionTime(cur, next)
    }

    /**
     * Walk and run switch through the two blend clips added in getTags; walk/0 and walk/default
     * count alike, as do run/0 and run/default.
     */
    override fun getTransitionPath(cur: String, next: String): Array<String>? {
        return when (cur) {
            "walk/0", "walk/default"  -> {
                when {
                    next == "run/default" || next == "run/0" -> {
                        return arrayOf("run/walk_run")
                    }
                    else -> super.getTransitionPath(cur, next)
                }
            }
            "run/default", "run/0" -> {
                when {
                    next == "walk/0" || next == "walk/default" -> {
                        return arrayOf("run/run_walk")
                    }
                    else -> super.getTransitionPath(cur, next)
                }
            }
            else -> super.getTransitionPath(cur, next)
        }
    }

    // Gates ahead of the body whose links lead to a level this script may enter, keyed by link id
    private fun getAttachmentsByDirection(): Map<Int, Gate> {
        val result = mutableMapOf<Int, Gate>()
        for (gate in levelInfo.gates()) {
            // Skips gates behind the body: at x 500 heading the positive way, a gate at 400 gives
            // -100 and is skipped, while one at exactly 500 is kept.
            if ((Gate.worldX(this, gate) - body.worldX) * Angles.sign(body.direction) < 0) continue
            for (link in gate.links) {
                if (qualifies(link)) {
                    result[link.id] = gate
                }
            }
        }
        return result
    }

    /** A link to take: id 3 or 4, usable in the walking direction, to a level this script may enter. */
    private fun qualifies(link: Gate.Link): Boolean =
        Angles.needsTransition(link.id) && link.matches(animal.direction) && canTransition(level, level.target(link.id))

    private fun runIntoView() {
        val viewportRight = Viewport.rightX
        val xx = viewportRight - 450f
        val side = Angles.opposite(facing)
        val targetX = ixriTix.getCenterXOffViewport(side, 1150f)
        if (targetX > xx) {
            addCommand(AnimationAction("run"))
            val cur = ixriTix.getCenterXOffViewport(side, 1400f)
            // If the off-viewport point at z 1400 is already right of the viewport edge, the body
            // starts there and first walks to that edge; either way it then runs to (xx, 1150) and
            // switches to walking.
            if (cur < viewportRight) {
                // start where the off-viewport line crosses the line towards the entry point
                val intersection = Geometry.intersect(1150f, xx, viewportRight, 1400f, targetX, cur) ?: error("these lines must intersect")
                body.worldX = intersection.first
                body.worldZ = intersection.second
            } else {
                body.worldX = ixriTix.getCenterXOffViewport(side, 1400f)
                body.worldZ = 1400f
                addCommand(GoWalkAction(Vector2(viewportRight, 1400f)))
            }
            addCommand(GoWalkAction(Vector2(xx, 1150f)))
            addCommand(AnimationAction("walk"))
        }
    }

    val levelInfo: Level get() = animal.levelInfo

    protected open fun createGate(): ActorGate? {
        return null
    }

    /**
     * Construction throws IllegalArgumentException unless turn is 1 or 2.
     */
    inner class TurnAction(turn: Int) : BaseCommand() {
        private var inPlace: Boolean = false
        private val turnNumber: Int = turn
        private val label: String = "turn(" + Angles.nameOf(turn) + ")"

        init {
            require(listOf(1, 2).contains(turn))
        }

        fun setInPlace(value: Boolean) {
            inPlace = value
        }

        private fun getAnimationName(): String {
            return if (inPlace) "turn_in_place" else "turn"
        }

        override fun getName2(): String {
            return label
        }

        /**
         * The body is made visible even when the animal already faces that way, in which case the
         * command completes without animating.
         */
        override fun start() {
            body.isVisible = true
            if (turnNumber == facing) {
                complete()
                return
            }
            var animation = "${ixriTix.animationName}/${getAnimationName()}"
            if (!spineObject.state.hasAnimation(animation)) {
                refreshAnimation()
                animation = "${ixriTix.animationName}/${getAnimationName()}"
            }
            animationState.setAnimation(0, AnimationEvent(animation, false))
        }

        override fun update(dt: Float) {
            // Runs each frame until the track 0 clip completes; a missing track 0 entry throws
            // IllegalStateException.
            motion.moveTowards(Transform(0f), 4f, dt)
            val trackEntry = checkNotNull(ixriTix.trackEntries[0])
            if (trackEntry.isComplete) {
                // Facing is flipped here, not set to turnNumber; the heading that gates are
                // picked by turns with it.
                facing = Angles.opposite(facing)
                direction = facing
                // Velocity is zeroed so that only x is set: turnSpeed over motion.length(), signed
                // by the new facing and scaled only while walking.
                motion.velocity.values[0] = 0f
                motion.velocity.values[1] = 0f
                motion.velocity.values[2] = 0f
                motion.velocity.values[0] = turnSpeed * Angles.sign(facing) / motion.length()
                if (ixriTix.animationName == "walk") {
                    motion.velocity.values[0] *= ixriTix.getSpeedScale()
                }
                complete()
            }
        }
    }

    /**
     * Both targets are taken from the start position: at x 1000 heading the positive way with z
     * 500, it runs to (1100, 525), then walks to (1400, 525) and stops.
     */
    protected fun runThenWalk() {
        val targetZ = body.worldZ + 25f
        addCommand(AnimationAction("run"))
        val runGo = GoWalkAction(Vector2(body.worldX + Angles.sign(body.direction) * 100f, targetZ))
        runGo.setWaitCycle(true)
        addCommand(runGo)
        addCommand(AnimationAction("walk"))
        val walkGoAway = GoWalkAction(Vector2(body.worldX + Angles.sign(body.direction) * 400f, targetZ))
        walkGoAway.setWaitCycle(true)
        walkGoAway.setStop(true)
        addCommand(walkGoAway)
    }

    /**
     * Half the time it tries a gate ahead; if the coin fails or no gate qualifies, it heads for a
     * TurnGate at the stand x for its facing.
     */
    protected fun chooseDestination() {

        if (Random.nextFloat() < .5f) {
            // go to gate
            val gate = pickGate()
            if (gate != null) {
                val chill = ChillScript(animal, TargetGate(gate))
                startScript(chill)
                return
            }
        }

        // walk off, then exit or turn around
        val x = levelInfo.standX(facing)
        val turnScript = ChillScript(this.animal, TurnGate(x))
        startScript(turnScript)
    }

    fun setPose(pose: DogPose) {
        addCommand(animal.poseCommand(pose))
    }

    fun enterScene() {
        // Starts 200 behind the entry point in the facing direction; once moveTo's commands
        // finish, it walks 100 further on.
        val x0 = Gate(levelInfo.entryX(facing), levelInfo.centerZ()).x - Angles.sign(facing) * 200f
        moveTo(x0, levelInfo.centerZ())
        whenDone {
            addCommand(AnimationAction("walk"))
            val walk = GoWalkAction(Vector2(body.worldX + Angles.sign(facing) * 100f, body.worldZ))
            walk.setWaitCycle(true)
            addCommand(walk)
        }
    }

    /**
     * Makes the given script the animal's current one until it ends
     */
    override fun switchToScript(script: Actor) {
        animal.setScript(script)
        runScript(script) {
            animal.setScript(null)
        }
    }

    protected open fun moveTo(targetWorldX: Float, targetWorldZ: Float) {
        // On the bench, facing 1, the animal runs into view instead.
        if (level == Location.Kind.BENCH && facing == 1) {
            runIntoView()
            return
        }
        val side = Angles.opposite(facing)
        body.worldZ = targetWorldZ
        // The body is placed off-screen on the side it comes from; if the target then lies behind
        // it, nothing is queued.
        body.screenX = ixriTix.getCenterXOffViewport(side)
        if (Angles.sign(facing) * (targetWorldX - body.worldX) < 0) return

        // Only a body outside the level bounds runs in, starting at least 100 short of the target:
        // with a target of 800, heading the positive way and the body at 750, the body moves to
        // 700.
        if (body.worldX < levelInfo.bounds().low() || body.worldX > levelInfo.bounds().high()) {
            if (Angles.sign(facing) * (targetWorldX - body.worldX) < 100) {
                body.worldX = targetWorldX - Angles.sign(facing) * 100f
            }
            addCommand(AnimationAction("run"))
            val runGo = GoWalkAction(Vector2(targetWorldX, targetWorldZ))
            runGo.setWaitCycle(true)
            runGo.setWalkAfterRun(true)
            addCommand(runGo)
        }
    }

    protected fun checkAtLevel() {
        val z = levelInfo.centerZ()
        // A strict window of 20 around the centre z: with a centre of 500, z 515 counts and z 520
        // does not.
        if (body.worldZ > z - 20 && body.worldZ < z + 20) {
            // The body is on the level line
            currentCommand()?.interrupt()
            activities.reset()
            if (this is CatScript) {
                setPose(DogPose.STAND)
            }
            runThenWalk()
        }
    }

    /**
     * Rejects every activity and ends with the animal off-screen: a walk-out on the bench when
     * facing 2, otherwise a move past the level edge followed by a LeaveAction.
     */
    inner class ExitScript : Actor("exit", ixriTix) {
        override fun checkActivity(activity: String): Verdict {
            return Verdict.REJECT
        }

        override fun onStart() {
            if (facing == 2 && level == Location.Kind.BENCH) {
                walkOut()
                return
            }

            whenDone {
                val sign = Angles.sign(facing)

                val bounds = levelInfo.bounds()
                val edgeX = if (facing == 1) bounds.low() else bounds.high()

                var targetX = ixriTix.getCenterXOffViewport(facing)
                val curX = body.worldX
                val curZ = body.worldZ
                // A run is inserted only when the off-viewport point lies past the edge in the
                // facing direction, together with a walk to the edge if the body is short of it.
                if((targetX - edgeX)*sign > 0){
                    if(sign*(edgeX - curX) > 0){
                        insertCommand(GoWalkAction(Vector2(edgeX, curZ)))
                    }
                    insertCommand(AnimationAction("run"))
                }

                whenDone {
                    // Recomputed once the walk to the edge is done, so it uses the position at
                    // that moment.
                    targetX = ixriTix.getCenterXOffViewport(facing)
                    insertCommand(GoWalkAction(Vector2(targetX, curZ)))
                }

                addCommand(LeaveAction())
            }
        }

        /**
         * Walks to the stand x for facing 2 at the centre z, then towards the off-viewport point
         * at z 300 beyond the centre. It goes straight to the lines' intersection if that point is
         * left of the viewport edge, otherwise via the edge, and then the body is removed.
         */
        private fun walkOut() {
            val xx = levelInfo.standX(2)
            val y = levelInfo.centerZ()
            addCommand(AnimationAction("walk"))
            addCommand(GoWalkAction(Vector2(xx, y)))

            val targetX = ixriTix.getCenterXOffViewport(facing, y)
            val yy = Viewport.rightX
            val zzz = levelInfo.centerZ() + 300f
            val cur = ixriTix.getCenterXOffViewport(facing, zzz)
            if (cur < yy) {
                val intersection = Geometry.intersect(y, xx, yy, zzz, targetX, cur)
                    ?: error("these lines must intersect")
                addCommand(GoWalkAction(Vector2(intersection.first, intersection.second)))
            } else {
                addCommand(GoWalkAction(Vector2(yy, zzz)))
                addCommand(GoWalkAction(Vector2(ixriTix.getCenterXOffViewport(facing, zzz), zzz)))
            }
            addCommand(RemoveAction())
        }
    }

    /**
     * Sits at x and the body's z at construction; on arrival it exits with probability 0.7,
     * otherwise it runs a one-off script that queues a turn to the opposite facing.
     */
    inner class TurnGate(x: Float) : ActorGate(this@AnimalScript) {
        init {
            this.x = x
            this.z = body.worldZ
        }

        override fun createScript(): Script {
            return if (Random.nextFloat() < 0.7f) {
                ExitScript()
            } else {
                val gateActor = actor
                object : AnimalScript("turnAround", gateActor) {
                    override fun checkActivity(activity: String): Verdict {
                        return Verdict.PASS
                    }

                    override fun onStart() {
                        addCommand(TurnAction(Angles.opposite(facing)))
                        finish()
                    }
                }
            }
        }
    }

    /**
     * Stands where targetGate.positionFor places this script; the qualified list is fixed at
     * construction, so later changes of level or direction do not alter which links can be taken.
     */
    inner class TargetGate(private val targetGate: Gate) : ActorGate(this@AnimalScript) {
        // The gate's links that qualified it when it was picked.
        private val qualified = targetGate.links.filter(::qualifies)

        init {
            val position = targetGate.positionFor(this@AnimalScript)
            this.x = position.values[0]
            this.z = position.values[1]
        }


        override fun createScript(): Script {
            // Takes one of the links that qualified the gate.
            return TransitionScript(animal, Lists.pick(qualified).id)
        }
    }

    val animal: Animal
        get() = ixriTix as Animal

    companion object {

    }
}
