/*
 * Defines the buffer contract and the shared grouping of stored segments into contiguous runs.
 * Both the readiness check and the retention window build on this grouping, and all durations are
 * in milliseconds.
 */
package one.pivinko.radio.buffer

const val REQUIRED_CONTIGUOUS_BUFFER_MS: Long = 120_000
const val RETAINED_BUFFER_MS: Long = 180_000

/**
 * Drops non-positive durations and duplicate keys (keeping the first), then sorts by sequence. A
 * new run starts wherever the sequence skips, so 5,6,8 gives [5,6] and [8].
 */
fun contiguousRuns(segments: List<BufferedSegment>): List<List<BufferedSegment>> {
    val sorted = segments
        .filter { it.durationMs > 0 }
        .distinctBy { it.sequence to it.discontinuityGeneration }
        .sortedWith(compareBy<BufferedSegment> { it.sequence }.thenBy { it.discontinuityGeneration })
    if (sorted.isEmpty()) return emptyList()
    val runs = mutableListOf<MutableList<BufferedSegment>>()
    var current = mutableListOf(sorted.first())
    for (segment in sorted.drop(1)) {
        val previous = current.last()
        // The generation may rise by one between neighbours, so seq 5 gen 0 then seq 6 gen 1 stay
        // joined, while a jump to gen 2 splits the run.
        val sameOrNextGeneration = segment.discontinuityGeneration == previous.discontinuityGeneration ||
            segment.discontinuityGeneration == previous.discontinuityGeneration + 1
        if (segment.sequence == previous.sequence + 1 && sameOrNextGeneration) {
            current += segment
        } else {
            runs += current
            current = mutableListOf(segment)
        }
    }
    runs += current
    return runs
}

interface BufferManager {
    val state: BufferState
    fun updateIndex(segments: List<BufferedSegment>): BufferState
}

sealed interface BufferState {
    object Empty : BufferState
    data class Insufficient(val contiguousDurationMs: Long) : BufferState
    data class Ready(val contiguousDurationMs: Long) : BufferState
}

data class BufferedSegment(val sequence: Long, val discontinuityGeneration: Long, val durationMs: Long)
