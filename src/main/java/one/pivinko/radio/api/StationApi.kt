/*
 * Loads the station list: stations() makes one blocking GET of base/stations on the IO dispatcher,
 * requires a 2xx answer and maps each object of the JSON array to a Station. Each hls value is
 * made absolute against the same base. stationsByCategory regroups the list for display.
 */
package one.pivinko.radio.api

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray

data class Station(
    val id: String,
    val name: String,
    val categories: List<String>,
    val sourceId: String,
    val remoteHlsUri: String
)

/** Each station under each of its categories; categories keep the order in which they are first met. */
fun List<Station>.stationsByCategory(): Map<String, List<Station>> =
    flatMap { station -> station.categories.map { it to station } }.groupBy({ it.first }, { it.second })

class StationApi(baseUrl: String) {
    private val base = URI(baseUrl.trimEnd('/') + "/")

    suspend fun stations(): List<Station> = withContext(Dispatchers.IO) {
        val connection = base.resolve("stations").toURL().openConnection() as HttpURLConnection
        try {
            if (connection.responseCode !in 200..299) throw IOException("Station list: HTTP ${connection.responseCode}")
            val json = JSONArray(connection.inputStream.use { it.readBytes().decodeToString() })
            (0 until json.length()).map { i ->
                val item = json.getJSONObject(i)
                // A missing key or a wrong type makes getJSONArray or getString throw, which fails
                // the whole list.
                val categories = item.getJSONArray("categories")
                Station(
                    id = item.getString("id"),
                    name = item.getString("name"),
                    categories = (0 until categories.length()).map { categories.getString(it) },
                    sourceId = item.getString("sourceId"),
                    remoteHlsUri = base.resolve(item.getString("hls")).toString()
                )
            }
        } finally {
            connection.disconnect()
        }
    }
}
