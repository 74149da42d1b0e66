/*
 * Immutable playback snapshot; its defaults describe a stopped state with no station.
 */
package one.pivinko.radio.playback

data class PlaybackStatus(
    val stationId: String? = null,
    val phase: PlaybackPhase = PlaybackPhase.STOPPED,
    val detail: String? = null
)
