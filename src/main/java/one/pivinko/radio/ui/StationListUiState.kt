/*
 * Immutable snapshot of the station list screen: loading and error flags, stations grouped by
 * category, selection, playback phase and favorite ids.
 */
package one.pivinko.radio.ui

import one.pivinko.radio.api.Station
import one.pivinko.radio.playback.PlaybackPhase

data class StationListUiState(
    val loading: Boolean = true,
    val categories: Map<String, List<Station>> = emptyMap(),
    val selectedStationId: String? = null,
    val playbackPhase: PlaybackPhase = PlaybackPhase.STOPPED,
    val error: String? = null,
    val favorites: Set<String> = emptySet()
)
