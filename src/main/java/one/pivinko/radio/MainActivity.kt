/*
 * Hosts the Compose radio UI, calling PlaybackService.requestRestore with this activity on every
 * creation before the content is set.
 */
package one.pivinko.radio

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import one.pivinko.radio.playback.PlaybackService

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        PlaybackService.requestRestore(this)
        setContent { RadioApp() }
    }
}
