/*
 * Tests AppLogger's JSON-lines log: rotation past 5 MiB that keeps exactly three older numbered
 * files, and export of every log file into one zip. Each test tags its lines with a random run id,
 * so lines other tests wrote to the same file never match. logAndAwait logs a marker and polls the
 * file until the asynchronous writer has put it there, and both tests call it before they read any
 * file.
 */
package xyz.cytano.transfer.companion

import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.info
import java.io.File
import java.util.UUID
import java.util.zip.ZipFile

/** AppLogger is one object per JVM, maybe initialised by an earlier test in its own filesDir: work from its file. */
@RunWith(RobolectricTestRunner::class)
class AppLoggerTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Appended to every marker and bulk line, so regexes and searches only see this test
     * instance's lines.
     */
    private val run = UUID.randomUUID().toString()

    private fun activeFile(): File {
        AppLogger.init(context) // ignored if it already ran
        // The file is looked up by name on each call, so the loop in logAndAwait reads whichever
        // file bears the active name at that moment; first throws if there is none.
        return AppLogger.getLogFiles().first { it.name == "transfer369.jsonl" }
    }

    /** Logs [marker] and waits until the writer thread has put it in the file. */
    private fun logAndAwait(marker: String): File {
        activeFile()
        AppLogger.app.info(marker)
        // Deadline of ten seconds in nanoseconds; the check below fails the test once it passes.
        val end = System.nanoTime() + 10_000_000_000
        while (true) {
            val file = activeFile()
            if (file.readText().contains(marker)) return file
            check(System.nanoTime() < end) { "\"$marker\" never reached $file" }
            Thread.sleep(20)
        }
    }

    @Test
    fun rotatesPast5MbAndKeepsThreeOldFiles() {
        val dir = logAndAwait("start-$run").parentFile!!
        // Each line carries 64 KiB of padding, so 350 lines make 350 × 65,536 = 22,937,600 bytes,
        // about 4.4 times the 5,242,880-byte limit.
        val pad = "x".repeat(64 * 1024)
        // 22 MB rotates at least four times; the padded lines stay out of Logcat's stdout.
        val stream = ShadowLog.stream
        // Both Logcat outputs are switched off for the bulk lines and restored in finally, so
        // later tests still capture logs.
        ShadowLog.stream = null
        ShadowLog.setCaptureLogsEnabled(false)
        try {
            for (i in 0 until 350) AppLogger.app.info("bulk-$run-$i $pad")
            logAndAwait("end-$run")
        } finally {
            ShadowLog.stream = stream
            ShadowLog.setCaptureLogsEnabled(true)
        }
        val limit = 5L * 1024 * 1024
        val rotated = (1..3).map { File(dir, "transfer369.jsonl.$it") }
        // With at least four rotations, a fourth file would be there if more than three were kept.
        assertFalse(File(dir, "transfer369.jsonl.4").exists())
        assertTrue(File(dir, "transfer369.jsonl").length() < limit)
        val bulk = Regex("bulk-$run-(\\d+) ")
        val indices = rotated.map { file ->
            assertTrue("${file.name}: ${file.length()}", file.length() in limit..limit + 70 * 1024)
            file.readLines().mapNotNull { line -> bulk.find(line)?.groupValues?.get(1)?.toInt() }
        }
        // .1 holds the newest lines, .3 the oldest.
        assertTrue(indices.all { it.isNotEmpty() && it == it.sorted() })
        // The last index in .3 comes before the first in .2, and .2's last comes before .1's
        // first, so rotation shifts files up in order.
        assertTrue(indices[2].last() < indices[1].first() && indices[1].last() < indices[0].first())
    }

    @Test
    fun exportZipsEveryLogFile() {
        val marker = "export-$run"
        logAndAwait(marker)
        // exportLogs may return null; !! makes that fail the test.
        val zip = AppLogger.exportLogs(context)!!
        ZipFile(zip).use { z ->
            val names = z.entries().toList().map { it.name }
            // The zip holds one entry for each log file, under the same names and in the same
            // order as getLogFiles.
            assertEquals(AppLogger.getLogFiles().map { it.name }, names)
            val lines = z.getInputStream(z.getEntry("transfer369.jsonl")).bufferedReader().readLines()
            // The last line with the marker is parsed as JSON, and its msg, cat and lvl fields are
            // checked.
            val entry = JSONObject(lines.last { marker in it })
            assertEquals(marker, entry.getString("msg"))
            assertEquals("app", entry.getString("cat"))
            assertEquals("info", entry.getString("lvl"))
        }
    }
}
