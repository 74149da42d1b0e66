/*
 * Drives MainActivity and PlaybackService under Robolectric. step advances the paused main looper,
 * delivers every started-service intent to a single PlaybackService controller and destroys the
 * service once it has stopped itself. waitFor alternates real sleeps with steps. texts and tap
 * read and act on the merged Compose semantics tree of the activity window.
 */
package one.pivinko.radio

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import java.time.Duration
import one.pivinko.radio.playback.PlaybackService
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController

/**
 * Does what Android does for the app and no more: launches MainActivity, hands each service intent
 * to one PlaybackService (destroyed when it stops itself), and runs the main looper.
 */
class Host {
    private lateinit var controller: ActivityController<MainActivity>
    /**
     * Null until the first intent arrives, and again after the service is destroyed.
     */
    var service: ServiceController<PlaybackService>? = null
    val activity: Activity get() = controller.get()

    fun launch() {
        controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        step(20)
    }

    fun restart() {
        controller.pause().stop().destroy()
        service?.destroy()
        service = null
        launch()
    }

    fun step(ms: Long) {
        // idleFor moves the looper clock forward by ms and runs every task due by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
        val application = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            // nextStartedService removes the intent it returns, so the loop ends only when the
            // queue is empty, even if delivery started more intents.
            val intent = application.nextStartedService ?: break
            val running = service ?: Robolectric.buildService(PlaybackService::class.java).create().also { service = it }
            running.withIntent(intent).startCommand(0, 0)
        }
        if (service?.let { shadowOf(it.get()).isStoppedBySelf } == true) {
            service?.destroy()
            service = null
        }
    }

    /** Runs the looper in step with real time until the condition holds. */
    fun waitFor(seconds: Int, condition: () -> Boolean): Boolean {
        // The deadline is wall-clock time. Each round sleeps 20 ms so IO threads get real time,
        // then advances the looper 20 ms, so 10 seconds allow about 500 rounds.
        val end = System.currentTimeMillis() + seconds * 1000L
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20)
            step(20)
            if (condition()) return true
        }
        return false
    }

    fun waitForText(text: String, seconds: Int = 60) = waitFor(seconds) { text in texts() }

    private fun root(view: View): ViewRootForTest? = view as? ViewRootForTest
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { root(group.getChildAt(it)) } }

    /**
     * Merged semantics put a button's text on the button node, so tap can find and click it; !!
     * fails if the window holds no Compose view.
     */
    private fun nodes(): List<SemanticsNode> =
        root(activity.window.decorView)!!.semanticsOwner.getAllSemanticsNodes(mergingEnabled = true)

    private fun SemanticsNode.texts(): List<String> = config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
        config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    fun texts(): List<String> = nodes().flatMap { it.texts() }

    /** Runs the OnClick action of the first element with exactly this text. */
    fun tap(text: String) {
        // This takes the first match in tree order; the error lists every text on screen.
        val node = nodes().firstOrNull { text in it.texts() } ?: error("no '$text' in ${texts()}")
        node.config[SemanticsActions.OnClick].action!!()
        step(20)
    }
}
