/*
 * Builds the root screen: RadioApp creates the station-list view model with a StationApi aimed at
 * the play2.baseUrl system property, or BuildConfig.PLAY2_BASE_URL when that is unset. It collects
 * the view model's state and hands the view model, the state and the Android context to
 * Play2AppContent inside MaterialTheme. CategoryHeader and StationRow draw single entries of the
 * list, and StationRow reports taps only through its two callbacks.
 */
package one.pivinko.radio

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import one.pivinko.radio.api.Station
import one.pivinko.radio.api.StationApi
import one.pivinko.radio.ui.StationListViewModel

/** The system property play2.baseUrl points the app at another Play2 server, such as one on this machine. */
@Composable
fun RadioApp() {
    // The factory runs only when the owner has no StationListViewModel yet, so the base URL is
    // read once per owner.
    val viewModel = viewModel {
        StationListViewModel(StationApi(System.getProperty("play2.baseUrl") ?: BuildConfig.PLAY2_BASE_URL))
    }
    val state = viewModel.state.collectAsState()
    MaterialTheme { Play2AppContent(viewModel, state, LocalContext.current) }
}

@Composable
internal fun CategoryHeader(category: String) {
    Text(text = category, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp, bottom = 4.dp))
}

@Composable
internal fun StationRow(
    station: Station,
    selected: Boolean,
    favorite: Boolean,
    onSelect: () -> Unit,
    onToggleFavorite: () -> Unit,
) {
    // Background comes before clickable and padding, so the highlight and the tap area both span
    // the whole row, start padding included.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (selected) MaterialTheme.colorScheme.primaryContainer else Color.Transparent)
            .clickable(onClick = onSelect)
            .padding(start = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1 gives the name all the width the button leaves, which keeps the star at the
        // row's end.
        Text(text = station.name, modifier = Modifier.weight(1f))
        TextButton(
            onClick = onToggleFavorite,
            modifier = Modifier.semantics { contentDescription = "Favourite ${station.name}" },
        ) { Text(text = if (favorite) "★" else "☆") }
    }
}
