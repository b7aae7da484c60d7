package animal.behavior

import animal.move.BaseCommand
import animal.move.CallbackCommand
import ixritix.IxriTix
import landscape.LandscapeView
import rs.lib.mp.pixi.DisplayObject
import scene.Level
import village.life.Actor
import village.location.Location

/**
 * An animal body: an IxriTix that walks on one of the village's levels, changes pose through a
 * command, and can be handed a script to run next.
 */
open class Animal : IxriTix {
    constructor(view: LandscapeView) : super(view)
    constructor(view: LandscapeView, body: DisplayObject) : super(view, body)

    /** The level the animal walks on. */
    var levelInfo: Level = Level.of(Location.Kind.BENCH)
        private set

    val place: Location.Kind
        get() = levelInfo.id()

    private var pendingScript: Actor? = null

    /** The command that brings the body into the pose; null when the animal has no such change. */
    open fun getPoseCommand(pose: DogPose): BaseCommand? = null

    /** The pose change as a command; one that does nothing when the animal has no such change. */
    fun poseCommand(pose: DogPose): BaseCommand = getPoseCommand(pose) ?: CallbackCommand { }

    /** The script handed to the animal; null clears it. */
    fun setScript(script: Actor?) {
        pendingScript = script
    }

    /** The handed script if it has not started yet (it is then taken), else null. */
    fun nextScript(): Actor? {
        val s = pendingScript ?: return null
        if (s.isStarted) return null
        pendingScript = null
        return s
    }

    /** Moves the animal onto the level: its depth becomes the level's. */
    fun enterLevel(id: Location.Kind) {
        levelInfo = Level.of(id)
        setWorldZ(levelInfo.centerZ())
    }
}

/** The walk scripts' name for an animal body. */
typealias AnimalActor = Animal
