/*
 * Turns the text of an HLS media playlist into numbered segments. Header tags set a running media
 * sequence and discontinuity generation, and #EXTINF holds the duration for the next URI line.
 * Each URI line emits one RemoteHlsSegment and advances the sequence.
 */
package one.pivinko.radio.hls

import java.net.URI
import kotlin.math.roundToLong

data class PlaybackStation(val id: String, val sourceId: String?, val remoteHlsUri: String)

data class RemoteHlsSegment(
    val sequence: Long,
    val discontinuityGeneration: Long,
    val durationMs: Long,
    val uri: String
)

data class HlsMediaPlaylist(val segments: List<RemoteHlsSegment>)

object HlsMediaPlaylistParser {
    /** Segment uris are resolved against the playlist's own uri. */
    fun parse(text: String, uri: String): HlsMediaPlaylist {
        val base = URI(uri)
        var sequence = 0L
        var generation = 0L
        // Null means there has been no #EXTINF since the last segment; such a segment gets 0 ms.
        var durationMs: Long? = null
        val segments = mutableListOf<RemoteHlsSegment>()
        for (line in text.lineSequence().map { it.trim() }.filter { it.isNotEmpty() }) {
            when {
                line.startsWith("#EXT-X-MEDIA-SEQUENCE:") -> sequence = line.substringAfter(':').toLong()
                line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE:") -> generation = line.substringAfter(':').toLong()
                // Each plain discontinuity tag moves later segments to the next generation: after
                // DISCONTINUITY-SEQUENCE:2, one tag gives 3.
                line == "#EXT-X-DISCONTINUITY" -> generation++
                line.startsWith("#EXTINF:") ->
                    durationMs = (line.substringAfter(':').substringBefore(',').toDouble() * 1000).roundToLong()
                line.startsWith("#") -> Unit
                else -> {
                    segments += RemoteHlsSegment(sequence++, generation, durationMs ?: 0L, base.resolve(line).toString())
                    durationMs = null
                }
            }
        }
        return HlsMediaPlaylist(segments)
    }
}
