/*
 * Runs playback as a started Android service driven by three intent actions: play, stop and
 * restore. Play saves the request, publishes BUFFERING and starts the engine. Stop halts engine
 * and player, marks the saved request as not playing and ends the service. Engine events move onto
 * the main thread, where Ready hands the local playlist to ExoPlayer. Each status goes to
 * PlaybackStatusRepository tagged with the current station id.
 */
package one.pivinko.radio.playback

import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import one.pivinko.radio.api.Station
import one.pivinko.radio.hls.HlsNetwork
import one.pivinko.radio.hls.HlsTimeshiftEngine
import one.pivinko.radio.hls.LOCAL_PLAYBACK_OFFSET_MS
import one.pivinko.radio.hls.LocalPlaylistWriter
import one.pivinko.radio.hls.PlaybackStation
import one.pivinko.radio.hls.TimeshiftEvent
import one.pivinko.radio.hls.shouldRebuildVerifiedPlaylistFor
import one.pivinko.radio.storage.DataStorePlaybackPreferences
import one.pivinko.radio.storage.LastPlayIntent
import one.pivinko.radio.storage.SegmentIndex
import one.pivinko.radio.storage.VerifiedSegmentStore

/**
 * Plays one station about two minutes behind live: the engine keeps verified segments on disk and
 * the player plays the local playlist that it writes.
 */
class PlaybackService : Service() {
    /**
     * The SupervisorJob keeps one failed coroutine from cancelling the rest; Main keeps the player
     * and these fields on the main thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private lateinit var preferences: DataStorePlaybackPreferences
    private lateinit var engine: HlsTimeshiftEngine
    internal lateinit var player: ExoPlayer
    /**
     * The station now playing; it is null after a stop, which makes publish drop late events.
     */
    private var stationId: String? = null
    /**
     * The local playlist URI last given to the player; null forces the next Ready to set the media
     * item again.
     */
    private var playingUri: String? = null

    internal val playerListener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (isPlaying) publish(PlaybackPhase.PLAYING)
        }

        override fun onPlayerError(error: PlaybackException) {
            // When this check holds, the engine rebuilds and no ERROR is published; otherwise the
            // error's message is published as ERROR.
            if (shouldRebuildVerifiedPlaylistFor(error.errorCode, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)) {
                // The Ready that follows prepares the player again.
                playingUri = null
                engine.rebuildFromVerified()
            } else {
                publish(PlaybackPhase.ERROR, error.message)
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        val root = File(filesDir, "timeshift")
        val index = SegmentIndex(this)
        preferences = DataStorePlaybackPreferences(this)
        // One thread at a time, off the main thread, for network, disk and index.
        val engineScope = CoroutineScope(scope.coroutineContext + Dispatchers.IO.limitedParallelism(1))
        // engineScope carries scope's SupervisorJob, so cancelling scope in onDestroy also cancels
        // engine work. The callback may run on the engine thread, so each event is relaunched on
        // Main before it touches the player.
        engine = HlsTimeshiftEngine(engineScope, index, VerifiedSegmentStore(root, index), HlsNetwork(), LocalPlaylistWriter(root), { event ->
            scope.launch { onEngineEvent(event) }
        })
        player = ExoPlayer.Builder(this).build()
        player.addListener(playerListener)
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            // The id extra must be present or !! throws; the other extras may be null, though play
            // needs the URI.
            ACTION_PLAY -> play(
                LastPlayIntent(
                    stationId = intent.getStringExtra(EXTRA_ID)!!,
                    stationName = intent.getStringExtra(EXTRA_NAME),
                    sourceId = intent.getStringExtra(EXTRA_SOURCE),
                    remoteHlsUri = intent.getStringExtra(EXTRA_URI),
                    shouldPlay = true
                )
            )
            ACTION_STOP -> stopPlayback()
            ACTION_RESTORE -> scope.launch {
                val last = preferences.lastPlayIntent.first()
                // A restore while that station already plays changes nothing.
                if (last != null && last.shouldPlay && last.remoteHlsUri != null && last.stationId != stationId) play(last)
            }
        }
        // The system will not recreate the service after killing it; playback comes back only
        // through a restore request.
        return START_NOT_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * The engine stops first, then cancelling scope drops queued engine events, and only then is
     * the player released.
     */
    override fun onDestroy() {
        engine.stop()
        scope.cancel()
        player.release()
        super.onDestroy()
    }

    /**
     * stationId is set before anything is published, so each status carries the new station.
     * Stopping the player and clearing playingUri make the first Ready for this station set a
     * fresh media item.
     */
    private fun play(intent: LastPlayIntent) {
        stationId = intent.stationId
        playingUri = null
        player.stop()
        scope.launch { preferences.saveLastPlayIntent(intent) }
        publish(PlaybackPhase.BUFFERING)
        engine.start(PlaybackStation(intent.stationId, intent.sourceId, intent.remoteHlsUri!!))
    }

    private fun stopPlayback() {
        engine.stop()
        player.stop()
        // stationId is cleared first, so STOPPED goes straight to the repository, because publish
        // would drop it.
        stationId = null
        playingUri = null
        PlaybackStatusRepository.update(PlaybackStatus(phase = PlaybackPhase.STOPPED))
        scope.launch {
            // The saved station stays but shouldPlay becomes false, so a later restore skips it;
            // stopSelf runs only after that write returns.
            preferences.lastPlayIntent.first()?.let { preferences.saveLastPlayIntent(it.copy(shouldPlay = false)) }
            stopSelf()
        }
    }

    private fun onEngineEvent(event: TimeshiftEvent) {
        when (event) {
            is TimeshiftEvent.Buffering -> publish(PlaybackPhase.BUFFERING)
            is TimeshiftEvent.FetchError -> publish(PlaybackPhase.ERROR, event.message)
            is TimeshiftEvent.Ready -> {
                // The player refreshes a live playlist by itself, so the same playlist is left alone.
                if (event.localPlaylistUri != playingUri || player.playerError != null) {
                    // A new URI gets the media item set, prepared and played again; so does the
                    // same URI while the player holds an error.
                    playingUri = event.localPlaylistUri
                    player.setMediaItem(
                        MediaItem.Builder()
                            .setUri(event.localPlaylistUri)
                            .setLiveConfiguration(
                                MediaItem.LiveConfiguration.Builder().setTargetOffsetMs(LOCAL_PLAYBACK_OFFSET_MS).build()
                            )
                            .build()
                    )
                    player.prepare()
                    player.play()
                }
                // onIsPlayingChanged fires only on a change, so a player that is already playing
                // is reported here.
                if (player.isPlaying) publish(PlaybackPhase.PLAYING)
            }
        }
    }

    private fun publish(phase: PlaybackPhase, detail: String? = null) {
        // Events that arrive after a stop are dropped.
        val id = stationId ?: return
        PlaybackStatusRepository.update(PlaybackStatus(id, phase, detail))
    }

    companion object {
        private const val ACTION_PLAY = "one.pivinko.radio.PLAY"
        private const val ACTION_STOP = "one.pivinko.radio.STOP"
        private const val ACTION_RESTORE = "one.pivinko.radio.RESTORE"
        private const val EXTRA_ID = "stationId"
        private const val EXTRA_NAME = "stationName"
        private const val EXTRA_SOURCE = "sourceId"
        private const val EXTRA_URI = "remoteHlsUri"

        fun startStation(context: Context, station: Station) = send(context, ACTION_PLAY) {
            putExtra(EXTRA_ID, station.id)
            putExtra(EXTRA_NAME, station.name)
            putExtra(EXTRA_SOURCE, station.sourceId)
            putExtra(EXTRA_URI, station.remoteHlsUri)
        }

        fun stop(context: Context) = send(context, ACTION_STOP)

        /**
         * This does nothing unless a saved request has shouldPlay true and a URI, and its station
         * is not already current.
         */
        fun requestRestore(context: Context) = send(context, ACTION_RESTORE)

        private fun send(context: Context, action: String, extras: Intent.() -> Unit = {}) {
            context.startService(Intent(context, PlaybackService::class.java).setAction(action).apply(extras))
        }
    }
}
