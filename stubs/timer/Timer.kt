// Stands in for the host's repeating timer (timer.Timer): while running it counts host-clock frames and tells its
// tick listeners, with itself as the event, each time its delay has passed.
package timer

import rs.core.event.EventListener
import time.Clock

class Timer(var delay: Long) {
    val onTick = TickSignal()
    var isRunning = false
        private set
    var tickCount = 0
        private set
    private var elapsed = 0L
    private val onFrame: (Long) -> Unit = { dt -> frame(dt) }

    fun start() {
        if (isRunning) return
        isRunning = true
        elapsed = 0L
        Clock.onFrame.add(onFrame)
    }

    fun stop() {
        if (!isRunning) return
        isRunning = false
        Clock.onFrame.remove(onFrame)
    }

    fun setRunning(value: Boolean) {
        if (value) start() else stop()
    }

    private fun frame(dt: Long) {
        elapsed += dt
        while (isRunning && elapsed >= delay) {
            elapsed -= delay
            tickCount++
            onTick.dispatch(this)
        }
    }

    class TickSignal {
        private val listeners = ArrayList<EventListener>()

        fun add(listener: EventListener) {
            listeners.add(listener)
        }

        fun remove(listener: EventListener) {
            listeners.remove(listener)
        }

        fun dispatch(timer: Timer) {
            for (l in listeners.toList()) l.onEvent(timer)
        }
    }
}
