/*
 * Draws the Play 2.0 screen in Compose from a view model and its observed state: a title, a status
 * line built from the playback phase, Play and Stop buttons, then a loading note, an error with
 * Retry, or the station list grouped by category. Reading state.value during composition makes the
 * screen recompose when the state changes. Clicks go back to the view model, which handles
 * selection, playback, favorites and reloading. The Context is passed on only to the play and stop
 * calls.
 */
package one.pivinko.radio

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import one.pivinko.radio.playback.PlaybackPhase
import one.pivinko.radio.ui.StationListUiState
import one.pivinko.radio.ui.StationListViewModel

@Composable
internal fun Play2AppContent(
    viewModel: StationListViewModel,
    state: State<StationListUiState>,
    context: Context,
) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "Play 2.0", style = MaterialTheme.typography.headlineMedium)
        // The selected station comes from the view model rather than from state, yet both the
        // status text and the Play button's enabled flag depend on it; a null result disables Play
        // and names the station as "station".
        val selectedStation = viewModel.selectedStation()
        val phase = state.value.playbackPhase
        val selectedName = selectedStation?.name ?: "station"
        // This when is used as a value and has no else branch, so it must cover every
        // PlaybackPhase; adding a phase stops compilation until it gets a message here.
        val status = when (phase) {
            PlaybackPhase.SELECTED -> "Selected $selectedName"
            PlaybackPhase.BUFFERING -> "Buffering $selectedName (about two minutes behind live)"
            PlaybackPhase.PLAYING -> "Playing $selectedName"
            PlaybackPhase.STOPPED -> "Stopped"
            PlaybackPhase.ERROR -> "Playback needs to reconnect"
        }
        Text(
            text = status,
            modifier = Modifier.padding(top = 8.dp, bottom = 8.dp),
        )
        Row(
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Button(
                onClick = { viewModel.playSelected(context) },
                enabled = selectedStation != null,
            ) { Text(text = "Play") }
            // Stop has no enabled condition, so it can be pressed in any phase, even with no
            // station selected.
            OutlinedButton(onClick = { viewModel.stop(context) }) { Text(text = "Stop") }
        }
        when {
            // Branch order matters: loading takes precedence over error, so an old error stays
            // hidden while a reload runs, and the list shows only when neither is set.
            state.value.loading -> {
                Text(text = "Loading stations…", modifier = Modifier.padding(top = 24.dp))
            }

            state.value.error != null -> {
                Column(
                    modifier = Modifier.padding(top = 24.dp),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // state.value is read again here, so the earlier non-null check does not carry
                    // over, and the fallback keeps the text a non-null String.
                    Text(text = state.value.error ?: "Unable to load stations")
                    Button(
                        onClick = viewModel::load,
                        modifier = Modifier.padding(top = 8.dp),
                    ) { Text(text = "Retry") }
                }
            }

            else -> {
                // Each category adds one header item followed by its stations, in the order the
                // categories are iterated.
                LazyColumn(modifier = Modifier.padding(top = 16.dp)) {
                    // LazyColumn requires every key to be unique: row keys pair the category with
                    // the station id, so a station under two categories gets one key in each, and
                    // no row key equals a header's string key.
                    state.value.categories.forEach { (category, stations) ->
                        item(key = "category-$category") {
                            CategoryHeader(category = category)
                        }
                        items(stations, key = { category to it.id }) { station ->
                            StationRow(
                                station = station,
                                selected = station.id == state.value.selectedStationId,
                                favorite = viewModel.isFavorite(station.id),
                                onSelect = { viewModel.select(station) },
                                onToggleFavorite = { viewModel.toggleFavorite(station.id) },
                            )
                        }
                    }
                }
            }
        }
    }
}
