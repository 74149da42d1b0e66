/*
 * Chooses which stored segments to keep: a trailing slice of the highest-sequence run. It evicts
 * everything else only once that slice is full.
 */
package one.pivinko.radio.buffer

class RetainedWindowPolicy(private val retainedMs: Long = RETAINED_BUFFER_MS) {
    fun retainedWindow(segments: List<BufferedSegment>): List<BufferedSegment> {
        val latestRun = contiguousRuns(segments).lastOrNull() ?: return emptyList()
        var duration = 0L
        var start = latestRun.lastIndex
        // Walks back from the newest segment until the total reaches retainedMs; with 10 s
        // segments and 180 s, 18 are kept.
        while (start >= 0 && duration < retainedMs) {
            duration += latestRun[start].durationMs
            start--
        }
        return latestRun.drop(start + 1)
    }

    fun evictableAfterSuccessfulNewerSnapshot(segments: List<BufferedSegment>): List<BufferedSegment> {
        val retained = retainedWindow(segments)
        val retainedDuration = retained.sumOf { it.durationMs }
        // A window shorter than retainedMs evicts nothing, so older runs survive until the latest
        // run fills up.
        if (retainedDuration < retainedMs) return emptyList()
        val retainedKeys = retained.map { it.sequence to it.discontinuityGeneration }.toSet()
        return segments.filterNot { it.sequence to it.discontinuityGeneration in retainedKeys }
    }

    fun evictableAfterSnapshotError(): List<BufferedSegment> = emptyList()
}
