package app.village.scene

import script.ActionEvent
import village.life.Actor

/**
 * Links two actors so each runs its own thinking method. The pair ends the first time either actor
 * reports finishing through onFinish or runs a finish step the pair queued.
 */
abstract class PairBehavior(
    val actorA: Actor,
    val actorB: Actor,
    private val startNow: StartMode
) {
    enum class StartMode {
        BOTH,
        A,
        B,
        NONE
    }

    private var stopped = false

    val isStopped: Boolean
        get() = stopped

    // Runs once from stop(), before the actors are released.
    protected open fun onStop() {
    }

    // Runs from start(), after the actors are linked to each other.
    protected open fun onSetup() {
    }

    abstract fun thinkingA(s: Actor)

    abstract fun thinkingB(s: Actor)

    /**
     * Runs at most once, because a second call fails the check. Each actor still running this
     * pair's thinking loses its partner link and has its view cleared. Its script restarts only
     * when autoRestart is set.
     */
    fun stop() {
        check(!stopped)
        stopped = true
        actorA.onFinish.remove(::stopOnA)
        actorB.onFinish.remove(::stopOnB)
        onStop()
        // Each actor is released only while it still runs this pair's thinking.
        if (actorA.removeThinking(::thinkingA)) {
            actorA.partners().remove(actorB)
            actorA.script().clearView()
            if (actorA.autoRestart) {
                actorA.script().start()
            }
        }
        if (actorB.removeThinking(::thinkingB)) {
            actorB.partners().remove(actorA)
            actorB.script().clearView()
            if (actorB.autoRestart) {
                actorB.script().start()
            }
        }
    }

    /**
     * Partner lists are cleared first, so each actor ends up linked only to the other. onSetup
     * runs before either thinking is installed or any script starts.
     */
    fun start() {
        actorA.partners().clear()
        actorB.partners().clear()
        actorA.partners().add(actorB)
        actorB.partners().add(actorA)
        onSetup()
        actorA.setThinking(::thinkingA)
        actorB.setThinking(::thinkingB)
        actorA.pair = this
        actorB.pair = this
        actorA.onFinish.add(::stopOnA)
        actorB.onFinish.add(::stopOnB)
        when (startNow) {
            StartMode.BOTH -> {
                actorA.script().clearView()
                actorB.script().clearView()
                actorA.script().start()
                actorB.script().start()
            }
            StartMode.A -> {
                actorA.script().clearView()
                actorA.script().start()
            }
            StartMode.B -> {
                actorB.script().clearView()
                actorB.script().start()
            }
            StartMode.NONE -> {}
        }
    }

    /**
     * The guard means that when both actors finish, only the first event calls stop().
     */
    private fun stopOnA(it: ActionEvent.Event) {
        if (!stopped) {
            stop()
        }
    }

    private fun stopOnB(it: ActionEvent.Event) {
        if (!stopped) {
            stop()
        }
    }
}
