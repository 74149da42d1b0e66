/*
 * Keeps the station list screen's state in one state flow, fed by a station fetch and by the
 * playback status stream collected from construction. load records grouped stations or an error
 * message; selection, favorites and lookup act on the current state, and play and stop forward to
 * the playback service.
 */
package one.pivinko.radio.ui

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import one.pivinko.radio.api.Station
import one.pivinko.radio.api.StationApi
import one.pivinko.radio.api.stationsByCategory
import one.pivinko.radio.playback.PlaybackPhase
import one.pivinko.radio.playback.PlaybackService
import one.pivinko.radio.playback.PlaybackStatusRepository

class StationListViewModel(
    private val stationApi: StationApi
) : ViewModel() {
    private val mutableState = MutableStateFlow(StationListUiState())
    val state: StateFlow<StationListUiState> = mutableState.asStateFlow()

    init {
        load()
        // A status without a station id keeps the current selection, but its phase always replaces
        // the one set by select.
        viewModelScope.launch {
            PlaybackStatusRepository.status.collectLatest { status ->
                mutableState.value = mutableState.value.copy(
                    selectedStationId = status.stationId ?: mutableState.value.selectedStationId,
                    playbackPhase = status.phase
                )
            }
        }
    }

    fun load() {
        viewModelScope.launch {
            // Clears the old error; on failure, categories from an earlier load remain.
            mutableState.value = mutableState.value.copy(loading = true, error = null)
            // A null exception message falls back to the fixed text.
            runCatching { stationApi.stations() }
                .onSuccess { stations ->
                    mutableState.value = mutableState.value.copy(
                        loading = false,
                        categories = stations.stationsByCategory(),
                        error = null
                    )
                }
                .onFailure { error ->
                    mutableState.value = mutableState.value.copy(
                        loading = false,
                        error = error.message ?: "Unable to load stations"
                    )
                }
        }
    }

    fun select(station: Station) {
        mutableState.value = mutableState.value.copy(
            selectedStationId = station.id,
            playbackPhase = PlaybackPhase.SELECTED
        )
    }

    fun playSelected(context: Context) {
        // Does nothing when the selected id matches no loaded station, such as before a successful
        // load.
        val selected = selectedStation() ?: return
        PlaybackService.startStation(context.applicationContext, selected)
    }

    fun stop(context: Context) {
        PlaybackService.stop(context.applicationContext)
    }

    fun isFavorite(id: String): Boolean = id in mutableState.value.favorites

    /**
     * Favorites live only in this state: {a} toggled with a gives {}, with b gives {a, b}.
     */
    fun toggleFavorite(id: String) {
        val favorites = mutableState.value.favorites
        mutableState.value = mutableState.value.copy(favorites = if (id in favorites) favorites - id else favorites + id)
    }

    fun selectedStation(): Station? {
        val id = mutableState.value.selectedStationId
        // Returns the first match across categories, or null when none matches.
        return mutableState.value.categories.values.flatten().firstOrNull { it.id == id }
    }
}
