/*
 * Runs the app interactively. main can start a server on the port given as the first argument,
 * points the app at it and runs this class's single test through JUnitCore. The test launches
 * MainActivity through Host and keeps the main looper on the test thread, while a daemon thread
 * only reads standard input into a queue.
 */
package one.pivinko.radio

import android.graphics.Bitmap
import android.graphics.Canvas
import Play2Server
import java.io.File
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start under Robolectric: launches MainActivity and reads commands from standard input:
 * show, tap TEXT, wait SECONDS, shot FILE, restart, quit.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launcher {
    @Test
    fun run() {
        val host = Host().apply { launch() }
        val lines = LinkedBlockingQueue<String>()
        // The thread is a daemon, so a blocked read does not keep the JVM alive; end of input
        // queues quit.
        thread(isDaemon = true) {
            generateSequence(::readLine).forEach(lines::put)
            lines.put("quit")
        }
        while (true) {
            // The main looper keeps running in step with real time while no command is waiting.
            val line = lines.poll(20, TimeUnit.MILLISECONDS)?.trim()
            if (line == null) {
                host.step(20)
                continue
            }
            // 'tap Jazz Lounge' gives the command tap and the argument 'Jazz Lounge'; a line
            // without a space has an empty argument.
            val argument = line.substringAfter(' ', "")
            when (line.substringBefore(' ')) {
                "show" -> host.texts().forEach(::println)
                "tap" -> runCatching { host.tap(argument) }.onFailure { println(it.message) }
                "wait" -> host.waitFor(argument.toInt()) { false }
                "shot" -> {
                    val view = host.activity.window.decorView
                    // The native graphics mode set on the class draws real pixels into this
                    // bitmap.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    File(argument).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                }
                "restart" -> host.restart()
                "quit" -> return
                "" -> Unit
                else -> println("commands: show, tap TEXT, wait SECONDS, shot FILE, restart, quit")
            }
            // Every line, unknown ones included, ends with this acknowledgement.
            println("> $line done")
        }
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val server = args.firstOrNull()?.let { Play2Server(it.toInt()) }
            server?.let { System.setProperty("play2.baseUrl", "http://localhost:${it.port()}") }
            val result = JUnitCore.runClasses(Launcher::class.java)
            result.failures.forEach { println(it.trace) }
            // The exit status is 0 only when the test succeeded.
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
