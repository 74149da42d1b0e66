package one.pivinko.radio.buffer

sealed interface ReconnectAction {
    object ReconnectImmediately : ReconnectAction
    data class ScheduleRetry(val delayMs: Long) : ReconnectAction
}

/**
 * The first loss after a success reconnects at once; each further loss waits twice as long as
 * the one before, up to maxDelayMs.
 */
class ExponentialReconnectController(
    private val initialDelayMs: Long = 1_000,
    private val maxDelayMs: Long = 30_000,
) {
    private var failures = 0

    fun onConnectionEstablished() {
        failures = 0
    }

    fun onConnectionLost(): ReconnectAction {
        val previous = failures++
        if (previous == 0) return ReconnectAction.ReconnectImmediately
        return ReconnectAction.ScheduleRetry((initialDelayMs shl (previous - 1).coerceAtMost(20)).coerceAtMost(maxDelayMs))
    }
}
