/*
 * Checks the buffering rules directly: contiguous runs and buffer states, the retained window's
 * eviction, and playlist parsing across a discontinuity. It also covers the segment store's
 * MPEG-TS check and recovery, and reconnect back-off. Robolectric supplies the application context
 * that the SQLite index and the files directory need.
 */
package one.pivinko.radio

import java.io.File
import one.pivinko.radio.buffer.BufferState
import one.pivinko.radio.buffer.BufferedSegment
import one.pivinko.radio.buffer.ContiguousBufferManager
import one.pivinko.radio.buffer.ExponentialReconnectController
import one.pivinko.radio.buffer.ReconnectAction
import one.pivinko.radio.buffer.RetainedWindowPolicy
import one.pivinko.radio.buffer.contiguousRuns
import one.pivinko.radio.hls.HlsMediaPlaylistParser
import one.pivinko.radio.hls.RemoteHlsSegment
import one.pivinko.radio.storage.SegmentIndex
import one.pivinko.radio.storage.SegmentToStore
import one.pivinko.radio.storage.VerifiedSegmentStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The rules that buffering, eviction, parsing, storing and reconnecting rest on. */
@RunWith(RobolectricTestRunner::class)
class TimeshiftRulesTest {
    /**
     * The generation is sequence / 10, so 9 lies in generation 0 and 10 to 12 in generation 1;
     * each segment lasts 60 000 ms unless given otherwise.
     */
    private fun segments(vararg sequences: Long, durationMs: Long = 60_000) =
        sequences.map { BufferedSegment(it, it / 10, durationMs) }

    @Test
    fun onlyTheLongestContiguousRunCounts() {
        // 9 to 10 crosses into the next generation and stays contiguous; 12 starts a new run.
        val runs = contiguousRuns(segments(12, 9, 10, 10) + BufferedSegment(11, 1, 0))
        // The duplicate 10 counts once, and sequence 11 with zero duration joins no run, so 12
        // stands alone.
        assertEquals(listOf(listOf(9L, 10L), listOf(12L)), runs.map { run -> run.map { it.sequence } })
        val manager = ContiguousBufferManager()
        assertEquals(BufferState.Empty, manager.updateIndex(emptyList()))
        // 1 and 3 leave a gap, so the longest run is one 60 000 ms segment; 1 and 2 make 120 000
        // ms, which is Ready.
        assertEquals(BufferState.Insufficient(60_000), manager.updateIndex(segments(1, 3)))
        assertEquals(BufferState.Ready(120_000), manager.updateIndex(segments(1, 2)))
    }

    @Test
    fun evictsOnlyBeyondAFullRetainedWindow() {
        val policy = RetainedWindowPolicy()
        assertEquals(emptyList<BufferedSegment>(), policy.evictableAfterSuccessfulNewerSnapshot(segments(1, 2)))
        // Two segments are not a full window, so nothing goes; with five, the two oldest are
        // evictable.
        assertEquals(segments(1, 2), policy.evictableAfterSuccessfulNewerSnapshot(segments(1, 2, 3, 4, 5)))
    }

    @Test
    fun parsesSequencesAndGenerationsAcrossADiscontinuity() {
        // a.ts gets sequence 7, generation 2 and 6 500 ms; the discontinuity moves b.ts to
        // sequence 8 and generation 3, and its absolute URI stays.
        val text = "#EXTM3U\n#EXT-X-MEDIA-SEQUENCE:7\n#EXT-X-DISCONTINUITY-SEQUENCE:2\n#EXTINF:6.5,\na.ts\n" +
            "#EXT-X-DISCONTINUITY\n#EXTINF:4,\nhttp://other/b.ts\n"
        assertEquals(
            listOf(RemoteHlsSegment(7, 2, 6_500, "http://h/live/a.ts"), RemoteHlsSegment(8, 3, 4_000, "http://other/b.ts")),
            HlsMediaPlaylistParser.parse(text, "http://h/live/x.m3u8").segments
        )
    }

    @Test
    fun storeKeepsOnlyMpegTsAndRecoverDropsWhatIsBroken() {
        val context = RuntimeEnvironment.getApplication()
        val root = File(context.filesDir, "t")
        val index = SegmentIndex(context)
        val store = VerifiedSegmentStore(root, index)
        fun write(sequence: Long, bytes: ByteArray) =
            store.write(SegmentToStore("s", null, sequence, 0, 6_000, "u"), bytes.inputStream())
        val packet = ByteArray(188).also { it[0] = 0x47 }
        // Empty data, a second packet without the sync byte and a 187-byte packet are all
        // rejected, and none of them leaves a file behind.
        assertNull(write(1, ByteArray(0)))
        assertNull(write(1, packet + ByteArray(188)))
        assertNull(write(1, packet.copyOf(187)))
        assertEquals(listOf<String>(), root.walk().filter { it.isFile }.map { it.name }.toList())
        val good = write(1, packet)!!
        // Segment 2 is indexed and then its file is corrupted, so recover drops both the file and
        // the row; the stray partial file goes too.
        File(write(2, packet)!!.localPath).writeText("broken")
        File(File(good.localPath).parentFile, "3.ts.partial").writeText("left over")
        store.recover()
        assertEquals(listOf(good), index.readyForStation("s"))
        // Stored files are named generation-sequence.ts.
        assertEquals(listOf("0-1.ts"), root.walk().filter { it.isFile }.map { it.name }.toList())
    }

    @Test
    fun reconnectBacksOffAndStartsOverAfterASuccess() {
        val controller = ExponentialReconnectController()
        // Seven losses: the first reconnects at once, then the delay starts at 1 000 ms and
        // doubles; 1 000 shl 5 is 32 000, capped at 30 000.
        val delays = List(7) { controller.onConnectionLost() }
        assertEquals(
            listOf(ReconnectAction.ReconnectImmediately) + listOf(1_000L, 2_000, 4_000, 8_000, 16_000, 30_000)
                .map { ReconnectAction.ScheduleRetry(it) },
            delays
        )
        controller.onConnectionEstablished()
        assertEquals(ReconnectAction.ReconnectImmediately, controller.onConnectionLost())
    }
}
