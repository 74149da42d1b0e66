/*
 * Polls a remote HLS media playlist for one station, stores newly seen segments, evicts old ones
 * and publishes a local playlist once enough contiguous audio is buffered. start launches a single
 * poll job, which recovers the store, forces a first publish, then repeats refresh every two
 * seconds. Each refresh writes, evicts and publishes, in that order. Failures become FetchError
 * events and are paced by the reconnect controller. currentStation is shared by start, stop and
 * rebuildFromVerified, and callers see results only through onEvent.
 */
package one.pivinko.radio.hls

import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import one.pivinko.radio.buffer.BufferState
import one.pivinko.radio.buffer.ContiguousBufferManager
import one.pivinko.radio.buffer.ExponentialReconnectController
import one.pivinko.radio.buffer.ReconnectAction
import one.pivinko.radio.buffer.RetainedWindowPolicy
import one.pivinko.radio.storage.SegmentIndex
import one.pivinko.radio.storage.SegmentToStore
import one.pivinko.radio.storage.VerifiedSegmentStore

const val LOCAL_PLAYBACK_OFFSET_MS: Long = 120_000

/**
 * True only when the player's error code equals the behind-live-window code that is passed in.
 */
fun shouldRebuildVerifiedPlaylistFor(
    errorCode: Int,
    behindLiveWindowCode: Int,
): Boolean =
    errorCode == behindLiveWindowCode

class HlsTimeshiftEngine(
    private val scope: CoroutineScope,
    private val index: SegmentIndex,
    private val store: VerifiedSegmentStore,
    private val network: HlsNetwork,
    private val localPlaylistWriter: LocalPlaylistWriter,
    private val onEvent: (TimeshiftEvent) -> Unit,
    private val bufferManager: ContiguousBufferManager = ContiguousBufferManager(),
    private val retention: RetainedWindowPolicy = RetainedWindowPolicy()
) {
    private var pollJob: Job? = null
    private var currentStation: PlaybackStation? = null

    fun start(station: PlaybackStation) {
        // Cancels any earlier poll so only one loop writes for the current station.
        pollJob?.cancel()
        currentStation = station
        pollJob = scope.launch {
            store.recover()
            publishVerifiedSnapshot(station, force = true)
            val reconnect = ExponentialReconnectController()
            while (isActive) {
                try {
                    refresh(station)
                    // Reached only after a whole refresh, eviction and publish have finished, so
                    // the controller hears of success only then.
                    reconnect.onConnectionEstablished()
                    delay(POLL_INTERVAL_MS)
                } catch (exception: Exception) {
                    // Any failure, including a rejected segment, becomes a FetchError, and the
                    // loop tries again instead of ending.
                    onEvent(TimeshiftEvent.FetchError(station.id, exception.message ?: "Network error"))
                    when (val action = reconnect.onConnectionLost()) {
                        // Loops straight into another refresh without waiting.
                        ReconnectAction.ReconnectImmediately -> Unit
                        is ReconnectAction.ScheduleRetry -> delay(action.delayMs)
                    }
                }
            }
        }
    }

    fun stop() {
        pollJob?.cancel()
        pollJob = null
        currentStation = null
    }

    fun rebuildFromVerified() {
        // Does nothing after stop or before start, because there is no station.
        val station = currentStation ?: return
        scope.launch { publishVerifiedSnapshot(station, force = true) }
    }

    fun recoverAll() = scope.launch {
        store.recover()
    }

    private suspend fun refresh(station: PlaybackStation) {
        val remote = HlsMediaPlaylistParser.parse(network.playlist(station.remoteHlsUri), station.remoteHlsUri)
        val before = index.readyForStation(station.id)
        // Keys are sequence plus generation, which matches how the buffer code tells segments
        // apart.
        val known = before.map { it.sequence to it.discontinuityGeneration }.toSet()
        // Only the newest part of the remote playlist is fetched, so a long remote window is not
        // downloaded in full.
        val newestRequired = newestSegmentsForWindow(remote.segments)
        for (segment in newestRequired) {
            val key = segment.sequence to segment.discontinuityGeneration
            if (key !in known) {
                // A null stream means the segment was rejected. Throwing aborts the refresh before
                // any eviction or publishing.
                network.segment(segment.uri).use { stream ->
                    store.write(SegmentToStore(
                        stationId = station.id,
                        sourceId = station.sourceId,
                        sequence = segment.sequence,
                        discontinuityGeneration = segment.discontinuityGeneration,
                        durationMs = segment.durationMs,
                        remoteUri = segment.uri
                    ), stream)
                } ?: throw IOException("Rejected invalid MPEG-TS segment")
            }
        }
        val after = index.readyForStation(station.id)
        // Empty lists yield Long.MIN_VALUE. An empty remote playlist therefore never runs the
        // eviction check, while a first fill with nothing stored does.
        val remoteNewest = remote.segments.maxOfOrNull { it.sequence } ?: Long.MIN_VALUE
        val previousNewest = before.maxOfOrNull { it.sequence } ?: Long.MIN_VALUE
        // Evict only once the remote playlist has advanced past what was already stored.
        if (remoteNewest > previousNewest) {
            val expiredKeys = retention.evictableAfterSuccessfulNewerSnapshot(after.map { it.asBufferedSegment() })
                .map { it.sequence to it.discontinuityGeneration }.toSet()
            after.filter { (it.sequence to it.discontinuityGeneration) in expiredKeys }.forEach { store.delete(it) }
        }
        // Not forced, so Ready is emitted only when the playlist file actually changed.
        publishVerifiedSnapshot(station, force = false)
    }

    private suspend fun publishVerifiedSnapshot(station: PlaybackStation, force: Boolean) {
        val entities = index.readyForStation(station.id)
        val bufferState = bufferManager.updateIndex(entities.map { it.asBufferedSegment() })
        when (bufferState) {
            BufferState.Empty -> onEvent(TimeshiftEvent.Buffering(station.id, 0))
            is BufferState.Insufficient -> onEvent(TimeshiftEvent.Buffering(station.id, bufferState.contiguousDurationMs))
            is BufferState.Ready -> {
                val retained = retainedVerifiedWindow(entities, retention)
                val result = localPlaylistWriter.write(retained)
                // The writer returns null for an empty window or a failed rename, so the player
                // keeps buffering.
                if (result == null) {
                    onEvent(TimeshiftEvent.Buffering(station.id, bufferState.contiguousDurationMs))
                } else if (force || result.changed) {
                    onEvent(TimeshiftEvent.Ready(station.id, result.file.toURI().toString()))
                }
            }
        }
    }

    /**
     * Collects from the end until RETRIEVAL_WINDOW_MS is reached and keeps playlist order. With 6
     * s segments this gives the last 30, and a shorter playlist is taken whole.
     */
    private fun newestSegmentsForWindow(segments: List<RemoteHlsSegment>): List<RemoteHlsSegment> {
        var totalMs = 0L
        val selected = ArrayDeque<RemoteHlsSegment>()
        for (segment in segments.asReversed()) {
            selected.addFirst(segment)
            totalMs += segment.durationMs
            if (totalMs >= RETRIEVAL_WINDOW_MS) break
        }
        return selected.toList()
    }

    companion object {
        private const val POLL_INTERVAL_MS = 2_000L
        private const val RETRIEVAL_WINDOW_MS = 180_000L
    }
}
