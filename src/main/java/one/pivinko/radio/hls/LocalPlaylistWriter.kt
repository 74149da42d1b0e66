/*
 * Renders stored segments into an HLS media playlist that points at local files and writes it
 * under the station's directory. write sorts the segments, renders them, and replaces
 * local-index.m3u8 through a partial file, reporting whether the content changed.
 */
package one.pivinko.radio.hls

import java.io.File
import java.util.Locale
import kotlin.math.ceil
import one.pivinko.radio.storage.BufferSegmentEntity

class LocalPlaylistWriter(private val root: File) {
    data class Result(val file: File, val changed: Boolean)

    /**
     * Returns null for an empty list, or for a failed rename after deleting the partial file.
     */
    fun write(segments: List<BufferSegmentEntity>): Result? {
        if (segments.isEmpty()) return null
        val ordered = segments
            .sortedWith(
                compareBy<BufferSegmentEntity> { it.sequence }
                    .thenBy { it.discontinuityGeneration },
            )
        val directory = File(root, FileVerifiedPath.safeStationDirectory(ordered.first().stationId))
        directory.mkdirs()
        val final = File(directory, "local-index.m3u8")
        val rendered = render(ordered)
        /**
         * Identical content is not rewritten, so the caller can skip a Ready event.
         */
        if (final.isFile && final.readText() == rendered) return Result(final, changed = false)
        val partial = File(directory, "local-index.m3u8.partial")
        /**
         * The final name is replaced only by a complete rendering, through the rename below.
         */
        partial.writeText(rendered)
        if (!partial.renameTo(final)) {
            partial.delete()
            return null
        }
        return Result(final, changed = true)
    }

    fun render(segments: List<BufferSegmentEntity>): String {
        require(segments.isNotEmpty())
        val ordered = segments
            .sortedWith(
                compareBy<BufferSegmentEntity> { it.sequence }
                    .thenBy { it.discontinuityGeneration },
            )
        // This is the longest segment rounded up to whole seconds, so 9200 ms gives 10; it is at
        // least 1 when all durations are zero.
        val targetSeconds = ordered.maxOf { ceil(it.durationMs / 1000.0).toLong() }.coerceAtLeast(1)
        return buildString {
            appendLine("#EXTM3U")
            appendLine("#EXT-X-VERSION:3")
            appendLine("#EXT-X-TARGETDURATION:$targetSeconds")
            appendLine("#EXT-X-MEDIA-SEQUENCE:${ordered.first().sequence}")
            appendLine("#EXT-X-DISCONTINUITY-SEQUENCE:${ordered.first().discontinuityGeneration}")
            var generation = ordered.first().discontinuityGeneration
            for (segment in ordered) {
                // A tag is emitted each time the generation differs from the previous segment's.
                if (segment.discontinuityGeneration != generation) {
                    appendLine("#EXT-X-DISCONTINUITY")
                    generation = segment.discontinuityGeneration
                }
                // Locale.US keeps a dot as the decimal separator, so 6400 ms prints as 6.400.
                appendLine("#EXTINF:${String.format(Locale.US, "%.3f", segment.durationMs / 1000.0)},")
                appendLine(File(segment.localPath).toURI().toString())
            }
        }
    }
}
