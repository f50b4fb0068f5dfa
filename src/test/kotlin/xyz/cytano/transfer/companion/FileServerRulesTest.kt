/*
 * Exercises the guards of a running FileServer, started from the screen before each test and
 * stopped after it. They are: confinement of paths to shared storage, including ".." climbs and
 * symlinks out of it; byte accounting for HTTP Range headers; the body cap that spares /upload;
 * and the split between 401 and 403 for clients without a certificate and with an unpaired one.
 */
package xyz.cytano.transfer.companion

import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.net.http.HttpRequest
import java.nio.file.Files
import java.nio.file.Paths

@RunWith(RobolectricTestRunner::class)
class FileServerRulesTest {
    private lateinit var phone: AppDriver
    /**
     * A getter, so it reads the server only once start has run.
     */
    private val server get() = phone.app.fileServer!!

    @Before
    fun start() {
        phone = AppDriver()
        phone.startServer()
    }

    @After
    fun finish() = phone.finish()

    @Test
    fun onlyPathsInsideSharedStorageAreAllowed() {
        val download = File(AppDriver.STORAGE, "Download").apply { mkdirs() }
        val file = File(download, "wta-${System.nanoTime()}.txt").apply { writeText("a") }
        val link = File(download, "wta-etc-${System.nanoTime()}")
        try {
            assertTrue(server.isPathAllowed(file.path))
            // The path starts inside storage, but its ".." steps lead out of it, so it must be
            // refused.
            assertFalse(server.isPathAllowed("/storage/emulated/0/Download/../../../etc/passwd"))
            assertFalse(server.isPathAllowed("/etc"))
            Files.deleteIfExists(link.toPath())
            // The link lies lexically inside Download but leads to /etc; both the link and a path
            // through it must be refused.
            Files.createSymbolicLink(link.toPath(), Paths.get("/etc"))
            assertFalse(server.isPathAllowed(link.path))
            assertFalse(server.isPathAllowed("${link.path}/passwd"))
        } finally {
            Files.deleteIfExists(link.toPath())
            file.delete()
        }
    }

    @Test
    fun rangeAccounting() {
        // On a 1000-byte file: "bytes=100-199" serves 100 bytes ending at 200; "bytes=900-" runs
        // to the end, 100 bytes ending at 1000; "bytes=0-5000" is clamped to 1000 bytes ending at
        // 1000; and no header serves the whole file.
        val cases = mapOf("bytes=100-199" to (100L to 200L), "bytes=900-" to (100L to 1000L), "bytes=0-5000" to (1000L to 1000L), null to (1000L to 1000L))
        for ((range, expected) in cases) {
            assertEquals("$range", expected, server.servedBytesForRange(range, 1000) to server.servedEndForRange(range, 1000))
        }
    }

    @Test
    fun bodiesOver1MibAreRefusedExceptUploads() {
        val mac = TestClient(phone.app.actualPort)
        // 2,000,000 bytes is above 1 MiB (1,048,576 bytes).
        val body = ByteArray(2_000_000)
        fun post(path: String) = mac.send(
            mac.request(path, mapOf("Content-Type" to "application/json")).POST(HttpRequest.BodyPublishers.ofByteArray(body)),
        )
        val mkdir = post("/api/v2/mkdir")
        assertEquals(413, mkdir.statusCode())
        assertEquals("payload_too_large", mkdir.json().getString("error"))
        val upload = post("/api/v2/upload")
        // The upload is not stopped by the cap and reaches its handler, which refuses it on
        // missing session headers or on authentication.
        assertTrue(upload.text(), upload.statusCode() in listOf(400, 401, 403))
    }

    @Test
    fun pairedEndpointsNeedAPairedCertificate() {
        // A client built with null gets 401 unauthorized, and one built with "stranger" gets 403
        // not_paired: a missing versus an unpaired certificate, as the test's name puts it.
        val anonymous = TestClient(phone.app.actualPort, null).get("/api/v2/files")
        assertEquals(401, anonymous.statusCode())
        assertEquals("unauthorized", anonymous.json().getString("error"))
        val stranger = TestClient(phone.app.actualPort, "stranger").get("/api/v2/files")
        assertEquals(403, stranger.statusCode())
        assertEquals("not_paired", stranger.json().getString("error"))
    }
}
