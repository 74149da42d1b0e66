/*
 * Drives the whole app under Robolectric through Host. Each test points the app at a local server
 * through the play2.baseUrl property, launches MainActivity, taps elements by their text or
 * description and waits for texts to appear. tearDown sends a stop, waits for the service to
 * destroy itself and then stops the server.
 */
package one.pivinko.radio

import Play2Server
import androidx.media3.common.PlaybackException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import one.pivinko.radio.playback.PlaybackService
import one.pivinko.radio.storage.DataStorePlaybackPreferences
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The jobs, through MainActivity and PlaybackService as the app starts them, against the Play2 stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * This is a var because tests that stop the server start a new one on the same port.
     */
    private var server = Play2Server(0)
    private val host = Host()

    private fun open() {
        // The property must be set before launch, since the view model reads it when first
        // created.
        System.setProperty("play2.baseUrl", "http://localhost:${server.port()}")
        host.launch()
        assertTrue(host.waitForText("Jazz Lounge"))
    }

    private fun play() {
        open()
        host.tap("Jazz Lounge")
        host.tap("Play")
        assertTrue(host.waitForText("Playing Jazz Lounge"))
    }

    @After
    fun tearDown() {
        // Stopping leaves the saved intent and the status as a new user would find them.
        PlaybackService.stop(host.activity)
        host.waitFor(10) { host.service == null }
        server.stop()
    }

    @Test
    fun opensWithTheListByCategoryAndSelects() {
        open()
        val texts = host.texts()
        // The first six texts, in order, are the title, the status, the two buttons, and the first
        // category with its first station.
        assertEquals(listOf("Play 2.0", "Stopped", "Play", "Stop", "Jazz", "Jazz Lounge"), texts.take(6))
        // A station under two categories is listed under each.
        assertEquals(listOf("Jazz", "Chill", "News"), texts.filter { it in setOf("Jazz", "Chill", "News") })
        assertEquals(2, texts.count { it == "Jazz Lounge" })
        host.tap("Ambient Waves")
        assertTrue("Selected Ambient Waves" in host.texts())
    }

    @Test
    fun favouriteToggleFlipsTheMark() {
        open()
        // The station is listed twice, and both rows show its mark.
        host.tap("Favourite Jazz Lounge")
        assertEquals(2, host.texts().count { it == "★" })
        host.tap("Favourite Jazz Lounge")
        assertEquals(0, host.texts().count { it == "★" })
    }

    @Test
    fun showsTheErrorAndRetryLoadsAgain() {
        // Stopping the server before launch makes the first load fail; the new server on the same
        // port then serves the retry.
        server.stop()
        System.setProperty("play2.baseUrl", "http://localhost:${server.port()}")
        host.launch()
        assertTrue(host.waitForText("Retry"))
        server = Play2Server(server.port())
        host.tap("Retry")
        assertTrue(host.waitForText("Jazz Lounge"))
    }

    @Test
    fun playsBehindLiveAndStops() {
        open()
        host.tap("Jazz Lounge")
        host.tap("Play")
        assertTrue(host.waitForText("Buffering Jazz Lounge (about two minutes behind live)", 5))
        assertTrue(host.waitForText("Playing Jazz Lounge"))
        host.tap("Stop")
        assertTrue(host.waitFor(10) { host.service == null })
        assertTrue("Stopped" in host.texts())
        val last = runBlocking { DataStorePlaybackPreferences(host.activity).lastPlayIntent.first() }
        // Stopping keeps the station id but clears shouldPlay.
        assertEquals("jazz" to false, last?.stationId to last?.shouldPlay)
    }

    @Test
    fun restoresTheLastStationOnStart() {
        play()
        // This keeps the player so the check below sees the same instance still playing.
        val player = host.service!!.get().player
        // A restore while the station plays changes nothing.
        PlaybackService.requestRestore(host.activity)
        // 100 ms of looper time delivers the restore intent to the service.
        host.step(100)
        assertTrue(player.isPlaying && "Playing Jazz Lounge" in host.texts())
        // This destroys the activity and the service; the relaunched app plays the saved station
        // again.
        host.restart()
        assertTrue(host.waitForText("Playing Jazz Lounge"))
    }

    @Test
    fun reconnectsWhenTheServerAnswersAgain() {
        play()
        server.stop()
        assertTrue(host.waitForText("Playback needs to reconnect", 10))
        server = Play2Server(server.port())
        assertTrue(host.waitForText("Playing Jazz Lounge"))
    }

    @Test
    fun rebuildsWhenBehindTheLiveWindow() {
        play()
        val service = host.service!!.get()
        // With the player stopped, only the rebuild after this error can bring playback back.
        service.player.stop()
        service.playerListener.onPlayerError(
            PlaybackException("behind", null, PlaybackException.ERROR_CODE_BEHIND_LIVE_WINDOW)
        )
        assertTrue(host.waitFor(60) { service.player.isPlaying })
    }
}
