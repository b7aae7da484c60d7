package time

object TimerUtil {
    /** Expires delay ms of host-clock time after it is made. */
    class Countdown(val delay: Long) {
        private val due = Clock.currentTimeMillis() + delay

        fun isExpired(): Boolean = Clock.currentTimeMillis() >= due
    }
}
