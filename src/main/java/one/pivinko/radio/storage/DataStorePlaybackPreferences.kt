/*
 * Persists the last play request in a Preferences DataStore and exposes it as a flow. Saving
 * writes every field in one edit, and null strings delete their keys. A stored station id is
 * required, so without it the flow yields no intent at all.
 */
package one.pivinko.radio.storage

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class DataStorePlaybackPreferences(context: Context) : PlaybackPreferences {
    private val dataStore: DataStore<Preferences> = context.applicationContext.playbackDataStore

    override val lastPlayIntent: Flow<LastPlayIntent?> = dataStore.data.map { preferences ->
        val stationId = preferences[Keys.stationId] ?: return@map null
        LastPlayIntent(
            stationId = stationId,
            stationName = preferences[Keys.stationName],
            sourceId = preferences[Keys.sourceId],
            remoteHlsUri = preferences[Keys.remoteHlsUri],
            shouldPlay = preferences[Keys.shouldPlay] ?: true
        )
    }

    override suspend fun saveLastPlayIntent(intent: LastPlayIntent) {
        // All fields are written in one atomic edit, so readers never see a half-updated intent.
        dataStore.edit { preferences ->
            preferences.setOrRemove(Keys.stationId, intent.stationId)
            preferences.setOrRemove(Keys.stationName, intent.stationName)
            preferences.setOrRemove(Keys.sourceId, intent.sourceId)
            preferences.setOrRemove(Keys.remoteHlsUri, intent.remoteHlsUri)
            preferences[Keys.shouldPlay] = intent.shouldPlay
        }
    }

    private fun MutablePreferences.setOrRemove(
        key: Preferences.Key<String>,
        value: String?
    ) {
        // Removing the key, rather than keeping the old value, stops a stale name or URI from an
        // earlier station showing up in the next read.
        if (value == null) {
            remove(key)
        } else {
            this[key] = value
        }
    }

    private object Keys {
        val stationId = stringPreferencesKey("last_station_id")
        val stationName = stringPreferencesKey("last_station_name")
        val sourceId = stringPreferencesKey("last_source_id")
        val remoteHlsUri = stringPreferencesKey("last_remote_hls_uri")
        val shouldPlay = booleanPreferencesKey("last_should_play")
    }
}
