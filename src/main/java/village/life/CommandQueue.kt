package village.life

import animal.move.BaseCommand
import kotlin.reflect.KClass

/**
 * A script's commands: the one running (current) and the ones waiting, in order (the list).
 * A command gets its script and the script's onActionStarted hook before its start(); it runs
 * update2(dt) every frame until it completes, which advances the queue. Commands that complete
 * inside start() are fine: the next one starts in the same loop.
 */
class CommandQueue(private val owner: Actor) : AbstractMutableList<BaseCommand>() {
    private val pending = ArrayList<BaseCommand>()
    private var starting = false

    var current: BaseCommand? = null
        private set

    override val size: Int
        get() = pending.size

    override fun get(index: Int): BaseCommand = pending[index]

    override fun set(index: Int, element: BaseCommand): BaseCommand = pending.set(index, element)

    override fun add(index: Int, element: BaseCommand) = pending.add(index, element)

    override fun removeAt(index: Int): BaseCommand = pending.removeAt(index)

    /** Nothing running and nothing waiting. */
    val isIdle: Boolean
        get() = current == null && pending.isEmpty()

    val currentKClass: KClass<out BaseCommand>?
        get() = current?.kClass

    fun currentCommandClass(): KClass<out BaseCommand>? = currentKClass

    /** The running command, else the next one. */
    fun peek(): BaseCommand? = current ?: pending.firstOrNull()

    /** The list runs in its order before everything already waiting. */
    fun insertAll(index: Int, list: List<BaseCommand>) {
        pending.addAll(index, list)
    }

    fun insert(index: Int, list: List<BaseCommand>) = insertAll(index, list)

    fun remove(predicate: (BaseCommand) -> Boolean): Boolean = pending.removeAll(predicate)

    fun removeMatching(predicate: (BaseCommand) -> Boolean): Boolean = remove(predicate)

    /** The current command completed: the next one starts. */
    fun advance() {
        current = null
        if (!starting) startNext()
    }

    /** Aborts the running command, which advances the queue. */
    fun cancel() {
        current?.interrupt()
    }

    /** Starts the next command if none runs, then gives the running one its frame; dt in s. */
    fun update(dt: Float) {
        startNext()
        current?.update2(dt)
    }

    fun startNext() {
        if (starting) return
        starting = true
        try {
            while (current == null && pending.isNotEmpty() && !owner.isFinished) {
                val command = pending.removeAt(0)
                current = command
                command.actor = owner
                owner.onActionStarted(command)
                command.start()
            }
        } finally {
            starting = false
        }
    }
}

/** Drops every command of the queue, the running one too. */
fun CommandQueue.cancelAll() {
    clear()
    cancel()
}
