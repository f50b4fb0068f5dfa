/*
 * Sends each log call to Logcat right away and, after init, to a JSON-lines file through a
 * background thread. The category loggers forward to log, which always prints to Logcat and then
 * drops an entry if it is below minimumFileLevel or init has not run; otherwise it enqueues one
 * serialized line. A daemon writer takes lines from the queue and appends them while holding the
 * AppLogger lock, which shutdown and exportLogs also take before they flush or close the stream.
 * writeToFile keeps a byte count and calls rotateLogFile once the count passes the limit. Nothing
 * reaches disk until init has run.
 */
package xyz.cytano.transfer.companion.util

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.atomic.AtomicBoolean
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.json.JSONObject

/**
 * Structured JSON-lines logger for Transfer369.
 *
 * Each log entry is a single JSON line in <filesDir>/logs/transfer369.jsonl.
 * When the file exceeds 5 MB, it rotates to .1, .2, .3 (keeps last 3).
 *
 * Usage:
 *   AppLogger.discovery.info("Peer found", "service" to name)
 *   AppLogger.security.warn("AES tag mismatch", "index" to chunkIndex)
 *   AppLogger.transfer.error("Send failed", "file" to uri, "attempt" to retryCount)
 */
object AppLogger {

    // ── Categories ──

    enum class Category(val tag: String) {
        DISCOVERY("discovery"),
        CONNECTION("connection"),
        TRANSFER("transfer"),
        SECURITY("security"),
        FILE_OPS("fileOps"),
        UI("ui"),
        NETWORK("network"),
        APP("app"),
        SERVER("server")
    }

    // ── Levels ──

    enum class Level(val label: String, val priority: Int) {
        /**
         * Priority is used only for the minimumFileLevel comparison, and the values equal Logcat's
         * DEBUG through ERROR constants.
         */
        DEBUG("debug", Log.DEBUG),
        INFO("info", Log.INFO),
        WARN("warn", Log.WARN),
        ERROR("error", Log.ERROR)
    }

    // ── Category loggers ──

    val discovery = CategoryLogger(Category.DISCOVERY)
    val connection = CategoryLogger(Category.CONNECTION)
    val transfer = CategoryLogger(Category.TRANSFER)
    val security = CategoryLogger(Category.SECURITY)
    val fileOps = CategoryLogger(Category.FILE_OPS)
    val ui = CategoryLogger(Category.UI)
    val network = CategoryLogger(Category.NETWORK)
    val app = CategoryLogger(Category.APP)
    val server = CategoryLogger(Category.SERVER)

    // ── State ──

    var minimumFileLevel: Level = Level.DEBUG

    private const val LOG_TAG = "Transfer369"
    private const val MAX_FILE_SIZE = 5 * 1024 * 1024L  // 5 MB
    private const val MAX_ROTATED_FILES = 3

    private val isInitialized = AtomicBoolean(false)
    private var outputStream: FileOutputStream? = null
    /**
     * Starts from the existing file length in init, so lines from earlier sessions count toward
     * the rotation limit.
     */
    private var currentFileSize: Long = 0
    private var logDir: File? = null
    private var currentFile: File? = null
    /**
     * The queue is unbounded, so put in log never waits, and the string SHUTDOWN is reserved as
     * the writer's stop signal.
     */
    private val writeQueue = LinkedBlockingQueue<String>()
    private var writerThread: Thread? = null
    private var appVersion: String = "dev"

    // One formatter per thread: SimpleDateFormat is unsafe for threads that log at the same time.
    private val isoFormatter = ThreadLocal.withInitial {
        SimpleDateFormat(
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US
        ).apply { timeZone = TimeZone.getTimeZone("UTC") }
    }

    // ── Core ──

    /**
     * Initialize the logger. Calls after the first one are ignored.
     */
    fun init(context: Context) {
        // The flag is set before setup finishes, so a log call on another thread may enqueue
        // early; such lines wait in the queue until the writer starts.
        if (isInitialized.getAndSet(true)) return

        appVersion = "1.0.4-baed6d1-direct"

        // On Android, use app-internal storage
        val baseDir = File(context.filesDir, "logs")
        baseDir.mkdirs()
        logDir = baseDir

        val logFile = File(baseDir, "transfer369.jsonl")
        currentFile = logFile

        if (!logFile.exists()) {
            logFile.createNewFile()
        }

        outputStream = FileOutputStream(logFile, true)
        currentFileSize = logFile.length()

        // Write session header
        val sessionEntry = JSONObject().apply {
            put("ts", isoFormatter.get().format(Date()))
            put("lvl", "info")
            put("cat", "app")
            put("msg", "Session started")
            put("v", appVersion)
            put("data", JSONObject().apply {
                put("platform", "Android")
                put("os", "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
                put("device", "${Build.MANUFACTURER} ${Build.MODEL}")
            })
        }
        // The header is written directly on the calling thread before the writer thread exists, so
        // it is the first line of this session in the file.
        writeToFile(sessionEntry.toString() + "\n")

        // Start background writer
        writerThread = Thread({
            while (true) {
                try {
                    val line = writeQueue.take()
                    // Real entries always end in a newline, so only the sentinel from shutdown can
                    // match.
                    if (line == "SHUTDOWN") break
                    // shutdown and exportLogs take the same lock, so a write never overlaps a
                    // flush or a close.
                    synchronized(this@AppLogger) {
                        writeToFile(line)
                    }
                } catch (_: InterruptedException) { break }
            }
        }, "AppLogger-Writer").apply { isDaemon = true; start() }
    }

    /**
     * Log an event. This is the primary entry point.
     * Non-blocking from the caller's perspective.
     */
    internal fun log(
        category: Category,
        level: Level,
        message: String,
        data: Map<String, Any?>? = null
    ) {
        // Always write to Logcat, including data.
        val logcatTag = "${LOG_TAG}.${category.tag}"
        // Example: info("Peer found", "service" to "tv") prints "Peer found | service=tv" under
        // the tag Transfer369.discovery.
        val logcatMsg = if (!data.isNullOrEmpty()) {
            "$message | ${data.entries.joinToString(" ") { "${it.key}=${it.value}" }}"
        } else message
        when (level) {
            Level.DEBUG -> Log.d(logcatTag, logcatMsg)
            Level.INFO -> Log.i(logcatTag, logcatMsg)
            Level.WARN -> Log.w(logcatTag, logcatMsg)
            Level.ERROR -> Log.e(logcatTag, logcatMsg)
        }

        // File logging (below min level, piping it to nothing)
        if (level.priority < minimumFileLevel.priority) return
        // Before init, entries reach Logcat only and are not kept for later.
        if (!isInitialized.get()) return

        // Build JSON line
        val entry = JSONObject().apply {
            put("ts", isoFormatter.get().format(Date()))
            put("lvl", level.label)
            put("cat", category.tag)
            put("msg", message)
            put("v", appVersion)
            if (!data.isNullOrEmpty()) {
                put("data", JSONObject(data))
            }
        }
        // The caller only serializes and enqueues; the disk work happens on the writer thread.
        writeQueue.put(entry.toString() + "\n")
    }

    /**
     * Flush pending writes and shutdown.
     */
    fun shutdown() {
        // The queue is FIFO, so lines enqueued before the sentinel are written before the writer
        // stops. The join waits at most 2 seconds, and the stream is closed after that either way.
        writeQueue.put("SHUTDOWN")
        writerThread?.join(2000)
        synchronized(this) {
            outputStream?.flush()
            outputStream?.close()
            outputStream = null
        }
    }

    // ── Export ──

    /**
     * Create a zip of all log files (including rotated .1, .2, .3).
     * Returns the zip file in the cache directory, or null if there are no
     * log files or on error.
     */
    fun exportLogs(context: Context): File? {
        // This flushes what the writer has already written, but lines still waiting in the queue
        // are not in the zip.
        synchronized(this) { outputStream?.flush() }

        val logFiles = getLogFiles()
        if (logFiles.isEmpty()) return null

        // The name has one-second resolution, so two exports in the same second write to the same
        // zip file.
        val zipFile = File(context.cacheDir, "Transfer369-Logs-${dateStamp()}.zip")

        try {
            ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
                logFiles.forEach { file ->
                    zos.putNextEntry(ZipEntry(file.name))
                    file.inputStream().use { input ->
                        input.copyTo(zos)
                    }
                    zos.closeEntry()
                }
            }
            return zipFile
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Failed to export logs: ${e.message}")
            return null
        }
    }

    // ── Helpers ──

    private fun dateStamp(): String =
        SimpleDateFormat("yyyy-MM-dd-HHmmss", Locale.US).format(Date())

    /**
     * Size is counted in UTF-8 bytes and checked after the write, so the file can exceed 5 MB by
     * up to one line before it rotates.
     */
    private fun writeToFile(line: String) {
        try {
            val bytes = line.toByteArray(Charsets.UTF_8)
            outputStream?.write(bytes)
            currentFileSize += bytes.size

            if (currentFileSize > MAX_FILE_SIZE) {
                rotateLogFile()
            }
        } catch (e: Exception) {
            Log.e(LOG_TAG, "Failed to write log: ${e.message}")
        }
    }

    /**
     * Called only from writeToFile, which the writer thread runs under the AppLogger lock, so no
     * other write sees the stream while it is closed.
     */
    private fun rotateLogFile() {
        outputStream?.flush()
        outputStream?.close()
        outputStream = null

        val base = currentFile ?: return
        val dir = logDir ?: return

        // Rotate: delete .3, rename .2→.3, .1→.2, active→.1
        for (i in MAX_ROTATED_FILES downTo 1) {
            val old = File(dir, "${base.name}.$i")
            if (i == MAX_ROTATED_FILES) {
                old.delete()
            } else {
                val next = File(dir, "${base.name}.${i + 1}")
                next.delete()
                old.renameTo(next)
            }
        }

        val first = File(dir, "${base.name}.1")
        base.renameTo(first)
        // The active file is recreated empty and reopened without append, and the byte count
        // restarts at zero.
        base.createNewFile()

        outputStream = FileOutputStream(base, false)
        currentFileSize = 0
    }

    fun getLogFiles(): List<File> {
        // Before init there is no directory, so the list is empty. Otherwise the active file comes
        // first, then .1 to .3, and any file that does not exist is skipped.
        val dir = logDir ?: return emptyList()
        val files = mutableListOf<File>()
        currentFile?.let { if (it.exists()) files.add(it) }
        for (i in 1..MAX_ROTATED_FILES) {
            val f = File(dir, "${currentFile?.name}.$i")
            if (f.exists()) files.add(f)
        }
        return files
    }
}

// Extensions on the Java CategoryLogger, so Kotlin callers can write AppLogger.app.info(msg, "k" to v).
// Duplicate keys collapse in toMap, so the last pair wins: ("a" to 1, "a" to 2) logs a=2.
fun CategoryLogger.info(msg: String, vararg data: Pair<String, Any?>) =
    AppLogger.log(category, AppLogger.Level.INFO, msg, data.toMap())

fun CategoryLogger.warn(msg: String, vararg data: Pair<String, Any?>) =
    AppLogger.log(category, AppLogger.Level.WARN, msg, data.toMap())
