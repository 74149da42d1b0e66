/*
 * Classifies stored segments by the length of their longest contiguous run and keeps the latest
 * result in state.
 */
package one.pivinko.radio.buffer

class ContiguousBufferManager(
    private val minimumDurationMs: Long = REQUIRED_CONTIGUOUS_BUFFER_MS,
) : BufferManager {
    override var state: BufferState = BufferState.Empty
        private set

    override fun updateIndex(segments: List<BufferedSegment>): BufferState {
        val contiguousMs = contiguousRuns(segments).maxOfOrNull { run -> run.sumOf { it.durationMs } } ?: 0L
        state = when {
            // This is also true for an empty list, so having no segments reports Empty rather than
            // Insufficient(0).
            segments.all { it.durationMs <= 0L } -> BufferState.Empty
            contiguousMs >= minimumDurationMs -> BufferState.Ready(contiguousMs)
            else -> BufferState.Insufficient(contiguousMs)
        }
        return state
    }
}
