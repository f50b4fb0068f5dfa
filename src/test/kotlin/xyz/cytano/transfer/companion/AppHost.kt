package xyz.cytano.transfer.companion

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import unnamed.ServerState
import java.io.File

/**
 * The README's start command, not a test: runs the app in Robolectric as a phone would and keeps its
 * main looper running until told to quit. It reads lines appended to target/app-host/commands.txt:
 *   tap LABEL   taps the control that shows LABEL, e.g. "tap Start", "tap Approve"
 *   quit        stops the server and ends the run
 * After each command, and whenever the screen changes, it writes target/app-host/screen.png and
 * screen.txt: the visible texts, then the service notification's text.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppHost {
    @Test
    fun run() {
        val dir = File("target/app-host")
        dir.deleteRecursively()
        dir.mkdirs()
        val commands = File(dir, "commands.txt").apply { writeText("") }
        val phone = AppDriver()
        var done = 0
        var shown = ""
        var drawnAt = 0L
        while (true) {
            var stepped = false
            for (line in commands.readLines().drop(done).map { it.trim() }) {
                done++
                stepped = true
                when {
                    line == "quit" -> {
                        phone.vm.stopServer()
                        phone.awaitUntil("the server to stop") { phone.vm.serverState.value == ServerState.STOPPED }
                        return
                    }
                    line.startsWith("tap ") -> runCatching { phone.tap(line.removePrefix("tap ").trim()) }
                        .onFailure { File(dir, "errors.txt").appendText("$line: ${it.message}\n") }
                    line.isNotEmpty() -> File(dir, "errors.txt").appendText("$line: unknown command\n")
                }
            }
            Thread.sleep(50)
            phone.idle(50)
            val screen = (phone.texts() + listOfNotNull(phone.notificationText()?.let { "notification: $it" })).joinToString("\n")
            // Redrawn every second too: colours animate without any text changing.
            if (stepped || screen != shown || System.nanoTime() - drawnAt > 1_000_000_000) {
                drawnAt = System.nanoTime()
                phone.screenshot(File(dir, "screen.png"))
                File(dir, "screen.txt").writeText(screen + "\n")
                shown = screen
            }
        }
    }
}
