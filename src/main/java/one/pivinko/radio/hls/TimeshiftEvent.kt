/*
 * Closed set of per-station timeshift updates: contiguous buffered duration, a ready local
 * playlist URI, or a fetch failure message.
 */
package one.pivinko.radio.hls

sealed interface TimeshiftEvent {
    data class Buffering(val stationId: String, val contiguousDurationMs: Long) : TimeshiftEvent

    data class Ready(val stationId: String, val localPlaylistUri: String) : TimeshiftEvent

    data class FetchError(val stationId: String, val message: String) : TimeshiftEvent
}
