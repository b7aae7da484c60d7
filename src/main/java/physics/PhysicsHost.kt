package physics

import time.Clock

/**
 * The process-wide physics host: one engine shared by every landscape's physics world.
 */
class PhysicsHost private constructor() {
    private val engine = PhysicsEngine()

    fun engine(): PhysicsEngine = engine

    companion object {
        private val host = PhysicsHost()

        fun current(): PhysicsHost = host
    }
}

/**
 * One landscape's share of the engine. The landscape steps it every frame; after each step the
 * shapes bound to it write the simulated positions back to their actors.
 */
class PhysicsWorld {
    private val handle = nextHandle++
    private val shapes = ArrayList<ActorPhysics>()
    private val frame: (Long) -> Unit = { dt -> step(dt / 1000f) }

    fun handle(): Long = handle

    /** The world steps on the host clock while it holds any shape. */
    fun add(shape: ActorPhysics) {
        if (shape in shapes) return
        if (shapes.isEmpty()) Clock.onFrame.add(frame)
        shapes.add(shape)
    }

    fun remove(shape: ActorPhysics) {
        if (!shapes.remove(shape)) return
        if (shapes.isEmpty()) Clock.onFrame.remove(frame)
    }

    fun step(dt: Float) {
        PhysicsHost.current().engine().step(handle, dt)
        for (s in ArrayList(shapes)) {
            s.sync()
        }
    }

    companion object {
        private var nextHandle = 1L
    }
}
