package script

import rs.core.event.TypedSignal
import rs.core.log
import time.Clock

/** The gates' factories return scripts under this name. */
typealias Script = ActionEvent

/**
 * The root script type. An actor runs one at a time: start() once; from then on every frame of
 * the host clock ticks it (dt in ms) until the script finishes. finish() ends it (onComplete, then
 * onFinish are dispatched), cancel() and interrupt() end it early (onFinish only).
 */
open class ActionEvent {
    /** What the signals carry: the script that started or ended. */
    open class Event(val target: Any?)

    /** The event handed on when an already running script is taken over. */
    class Started(target: Any?) : Event(target)

    /** Runs another script as a step of this one, ending when that script ends. */
    class Child(val script: ActionEvent) : ActionEvent() {
        override fun doStart() {
            script.onFinish.add { finish() }
            script.start()
        }

        override fun doCancel() {
            script.cancel()
        }
    }

    val onFinish = TypedSignal<Event>()
    val onComplete = TypedSignal<Event>()

    var isStarted = false
        private set
    var isFinished = false
        private set
    var isCancelled = false
        private set
    val isRunning: Boolean
        get() = isStarted && !isFinished

    /** The script's name in the log. */
    open val logName: String
        get() = this::class.simpleName ?: "script"

    /** The actor's name in the log, if the script belongs to one. */
    protected open fun ownerName(): String? = null

    private val frame: (Long) -> Unit = { tick(it) }

    open fun start() {
        if (isStarted) return
        isStarted = true
        Clock.onFrame.add(frame)
        log(ownerName()?.let { "$it: $logName started" } ?: "$logName started")
        doStart()
    }

    /** Called once by start(). */
    open fun doStart() {
    }

    /** One frame of the host clock; dt in ms. */
    fun tick(dt: Long) {
        if (!isRunning) return
        doTick(dt)
    }

    protected open fun doTick(dt: Long) {
    }

    /** Ends the script. */
    open fun finish() = end()

    /** Ends the script now, whatever finish() waits for. */
    protected fun end() {
        if (isFinished) return
        isFinished = true
        if (!isStarted) isStarted = true
        Clock.onFrame.remove(frame)
        log(ownerName()?.let { "$it: $logName ${if (isCancelled) "cancelled" else "finished"}" }
            ?: "$logName ${if (isCancelled) "cancelled" else "finished"}")
        doFinish()
        val e = Event(this)
        if (!isCancelled) onComplete.dispatch(e)
        onFinish.dispatch(e)
    }

    /** Same as finish(), the name task scripts use. */
    fun done() = finish()

    /** Called once when the script ends, however it ends. */
    open fun doFinish() {
    }

    open fun cancel() {
        if (isFinished) return
        isCancelled = true
        doCancel()
        end()
    }

    protected open fun doCancel() {
    }

    open fun interrupt() = cancel()
}
