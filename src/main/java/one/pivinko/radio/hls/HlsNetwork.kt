/*
 * Opens HTTP GET connections for playlists and segments: segment() returns the open body stream
 * for the caller to close, and playlist() reads that stream whole as UTF-8 text and closes it.
 */
package one.pivinko.radio.hls

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

/** Blocking HTTP(S) reads: callers run it off the main thread. */
class HlsNetwork {
    fun playlist(uri: String): String = segment(uri).use { it.readBytes().decodeToString() }

    fun segment(uri: String): InputStream {
        val connection = URL(uri).openConnection() as HttpURLConnection
        if (connection.responseCode !in 200..299) {
            connection.disconnect()
            throw IOException("HTTP ${connection.responseCode} for $uri")
        }
        return connection.inputStream
    }
}
