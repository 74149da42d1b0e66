/*
 * Joins stored index rows to the buffering rules: each row becomes a BufferedSegment, and
 * retainedVerifiedWindow keeps only the rows whose segments the retention policy keeps.
 */
package one.pivinko.radio.hls

import one.pivinko.radio.buffer.BufferedSegment
import one.pivinko.radio.buffer.RetainedWindowPolicy
import one.pivinko.radio.storage.BufferSegmentEntity

object FileVerifiedPath {
    /** Hex of the id's UTF-8 bytes: distinct ids get distinct names, with no separator or dot. */
    fun safeStationDirectory(stationId: String): String =
        "station-" + stationId.encodeToByteArray().joinToString("") { "%02x".format(it) }
}

fun BufferSegmentEntity.asBufferedSegment() = BufferedSegment(sequence, discontinuityGeneration, durationMs)

fun retainedVerifiedWindow(
    entities: List<BufferSegmentEntity>,
    retention: RetainedWindowPolicy
): List<BufferSegmentEntity> {
    // Rows are matched by the (sequence, generation) pair, because the policy sees only
    // BufferedSegment values; filter keeps the rows in their given order.
    val keys = retention.retainedWindow(entities.map { it.asBufferedSegment() })
        .map { it.sequence to it.discontinuityGeneration }.toSet()
    return entities.filter { (it.sequence to it.discontinuityGeneration) in keys }
}
