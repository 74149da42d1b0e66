/*
 * Declares the app's preferences DataStore named playback and the saved last play request, with
 * PlaybackPreferences reading the request as a flow and saving it.
 */
package one.pivinko.radio.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow

val Context.playbackDataStore: DataStore<Preferences> by preferencesDataStore(name = "playback")

/**
 * stopPlayback sets shouldPlay to false, and restore plays only a request with true.
 */
data class LastPlayIntent(
    val stationId: String,
    val stationName: String?,
    val sourceId: String?,
    val remoteHlsUri: String?,
    val shouldPlay: Boolean
)

interface PlaybackPreferences {
    val lastPlayIntent: Flow<LastPlayIntent?>

    suspend fun saveLastPlayIntent(intent: LastPlayIntent)
}
