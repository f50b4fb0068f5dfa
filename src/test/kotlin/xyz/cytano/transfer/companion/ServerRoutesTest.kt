/*
 * Exercises the phone's HTTP routes end to end. Each test starts the app through AppDriver and
 * gets a TestClient on the reported port, and most pair that client first through pairedMac. Files
 * live in a fresh random folder under Download, which the @After method removes after finishing
 * the app. The tests cover device info and pairing, folder listing, mkdir, check-files, rename and
 * delete with their path limits, uploads with resume and checksum, whole and ranged downloads,
 * thumbnails, the log zip, and the send-request timeout and cancel. assertError checks both the
 * status and the JSON error field.
 */
package xyz.cytano.transfer.companion

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Build
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.net.URLEncoder
import java.net.http.HttpRequest.BodyPublishers
import java.net.http.HttpResponse
import java.util.UUID
import java.util.zip.ZipInputStream
import kotlin.random.Random

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ServerRoutesTest {
    private lateinit var phone: AppDriver
    /**
     * JUnit builds a new instance for each test, so the random UUID gives every test its own empty
     * folder.
     */
    private val dir = File(AppDriver.STORAGE, "Download/t-" + UUID.randomUUID()).apply { mkdirs() }

    @After
    fun finish() {
        // The app is finished before its folder is deleted.
        phone.finish()
        dir.deleteRecursively()
    }

    @Test
    fun deviceInfo() {
        val mac = startPhone()
        // Before pairing, info still answers but reports trusted false.
        assertFalse(mac.get("/api/v2/info").json().getBoolean("trusted"))
        phone.pair(mac)
        val info = mac.get("/api/v2/info").json()
        assertTrue(info.getBoolean("trusted"))
        assertEquals(phone.app.deviceAlias, info.getString("alias"))
        assertEquals(Build.MODEL, info.getString("deviceModel"))
        assertEquals(phone.app.certificateManager.fingerprint, info.getString("fingerprint"))
        // port must equal actualPort, the port this client dialled.
        assertEquals(phone.app.actualPort, info.getInt("port"))
    }

    @Test
    fun pairCancelAndUnpair() {
        val mac = startPhone()
        val pin = mac.post("/api/v2/pair-request", mac.deviceJson()).json().getString("pin")
        phone.awaitText(pin)
        // Cancelling answers status cancelled, and the PIN must then leave the screen.
        assertEquals("cancelled", mac.post("/api/v2/pair-cancel", "{}").json().getString("status"))
        phone.awaitUntil("PIN card gone") { pin !in phone.texts() }
        phone.pair(mac)
        // Another certificate naming the paired device's id gets a PIN, but drops no trust before approval.
        val other = TestClient(phone.app.actualPort, "other")
        val id = phone.app.trustStore.getByFingerprint(mac.fingerprint)!!.deviceId
        // A pair request from a second certificate that reuses the paired device's id is only left
        // pending.
        assertEquals("pending", other.post("/api/v2/pair-request", other.deviceJson(""","deviceId":"$id"""")).json().getString("status"))
        assertTrue(phone.app.trustStore.isTrusted(mac.fingerprint))
        assertEquals("unpaired", mac.post("/api/v2/unpair", "{}").json().getString("status"))
        // After unpair, the same client is refused a folder listing with 403 not_paired.
        assertError(403, "not_paired", mac.get("/api/v2/files?path=" + q(dir)))
    }

    @Test
    fun folderListing() {
        val mac = pairedMac()
        File(dir, "b.txt").writeText("hello")
        File(dir, "A.bin").writeBytes(ByteArray(3))
        File(dir, "z-sub").mkdir()
        val list = mac.get("/api/v2/files?path=" + q(dir))
        assertEquals(200, list.statusCode())
        val entries = list.json().getJSONArray("entries")
        // Directories come before files: z-sub leads although its name sorts after both files.
        assertEquals(listOf("z-sub", "A.bin", "b.txt"), (0 until entries.length()).map { entries.getJSONObject(it).getString("name") })
        assertTrue(entries.getJSONObject(0).getBoolean("isDirectory"))
        val txt = entries.getJSONObject(2)
        assertFalse(txt.getBoolean("isDirectory"))
        // size is the byte count of "hello", 5, and the mime type follows the .txt extension.
        assertEquals(5, txt.getLong("size"))
        assertEquals("text/plain", txt.getString("mimeType"))
        assertError(404, "not_found", mac.get("/api/v2/files?path=" + q(File(dir, "missing"))))
        // /etc lies outside the storage area and is refused with 403 forbidden.
        assertError(403, "forbidden", mac.get("/api/v2/files?path=" + q("/etc")))
    }

    @Test
    fun fileOperations() {
        val mac = pairedMac()
        val made = File(dir, "base")
        val mkdir = """{"path":"$made"}"""
        // A second mkdir on the same path answers exists rather than an error.
        assertEquals("created", mac.post("/api/v2/mkdir", mkdir).json().getString("status"))
        assertTrue(made.isDirectory)
        assertEquals("exists", mac.post("/api/v2/mkdir", mkdir).json().getString("status"))

        val a = File(made, "a.txt").apply { writeText("hello") }
        File(dir, "x").writeText("outside the base")
        // Each relative path is resolved against basePath; ../x names a real file outside the base
        // but must report exists false.
        val check = mac.post("/api/v2/check-files", """{"basePath":"$made","relativePaths":["a.txt","nope.txt","../x"]}""")
            .json().getJSONObject("files")
        assertTrue(check.getJSONObject("a.txt").getBoolean("exists"))
        assertEquals(5, check.getJSONObject("a.txt").getLong("size"))
        // lastModified must equal File.lastModified, in milliseconds.
        assertEquals(a.lastModified(), check.getJSONObject("a.txt").getLong("lastModified"))
        assertFalse(check.getJSONObject("nope.txt").getBoolean("exists"))
        assertFalse(check.getJSONObject("../x").getBoolean("exists"))

        val renamed = mac.post("/api/v2/rename", """{"oldPath":"$a","newName":"b.txt"}""")
        assertEquals("renamed", renamed.json().getString("status"))
        val b = File(made, "b.txt")
        assertTrue(b.isFile && !a.exists())
        File(made, "c.txt").writeText("c")
        // Renaming onto a name already taken in the folder answers 409 exists.
        assertError(409, "exists", mac.post("/api/v2/rename", """{"oldPath":"$made/c.txt","newName":"b.txt"}"""))
        // A new name that climbs out with ../ is rejected as invalid_name.
        assertError(400, "invalid_name", mac.post("/api/v2/rename", """{"oldPath":"$b","newName":"../b.txt"}"""))

        assertEquals("deleted", mac.post("/api/v2/delete?path=" + q(b), "").json().getString("status"))
        assertFalse(b.exists())
        // A second delete of the same path answers 404.
        assertError(404, "not_found", mac.post("/api/v2/delete?path=" + q(b), ""))
        // The Download folder, the storage root and Download written with a trailing /. are all
        // refused, and the test folder under Download must survive.
        assertError(403, "forbidden", mac.post("/api/v2/delete?path=" + q("/storage/emulated/0/Download"), ""))
        assertError(403, "forbidden", mac.post("/api/v2/delete?path=" + q("/storage/emulated/0"), ""))
        assertError(403, "forbidden", mac.post("/api/v2/delete?path=" + q("/storage/emulated/0/Download/."), ""))
        assertTrue(dir.isDirectory)
    }

    @Test
    fun uploadWithResumeAndChecksum() {
        val mac = pairedMac()
        // 1,572,864 bytes is 1.5 × 1,048,576, a body of one and a half MiB sent in a single
        // upload.
        val big = Random.nextBytes(1_572_864)
        val whole = upload(mac, prepare(mac, "big.bin", big), big)
        assertEquals(200, whole.statusCode())
        assertEquals("completed", whole.json().getString("status"))
        // The completed answer carries the server's hex SHA-256, which must equal
        // TestClient.sha256 of the sent bytes.
        assertEquals(TestClient.sha256(big), whole.json().getString("sha256"))
        assertArrayEquals(big, File(dir, "big.bin").readBytes())

        val second = Random.nextBytes(300_000)
        val session = prepare(mac, "resumed.bin", second)
        // A .part file beside the target holds the first 100,000 bytes. The upload then sends only
        // the other 200,000 with X-Resume-Offset 100000, and the server must join them and remove
        // the .part file.
        File(dir, "resumed.bin.part").writeBytes(second.copyOf(100_000))
        val resumed = upload(mac, session, second.copyOfRange(100_000, second.size), mapOf("X-Resume-Offset" to "100000"))
        assertEquals(resumed.text(), "completed", resumed.json().getString("status"))
        assertArrayEquals(second, File(dir, "resumed.bin").readBytes())
        assertFalse(File(dir, "resumed.bin.part").exists())

        val bad = Random.nextBytes(1000)
        // With a declared checksum of 64 zeros, the upload must answer 400 checksum_mismatch, and
        // neither the file nor its .part may remain.
        assertError(400, "checksum_mismatch", upload(mac, prepare(mac, "bad.bin", bad, "0".repeat(64)), bad))
        assertFalse(File(dir, "bad.bin").exists() || File(dir, "bad.bin.part").exists())

        val (sessionId, _) = prepare(mac, "token.bin", bad)
        // A real session with the wrong token is refused with 403 invalid_token, and no file is
        // written.
        assertError(403, "invalid_token", upload(mac, sessionId to "wrong", bad))
        assertFalse(File(dir, "token.bin").exists())
    }

    @Test
    fun downloadWholeAndByRange() {
        val mac = pairedMac()
        val bytes = Random.nextBytes(1000)
        // The name holds a space, a plus and a percent sign, so the path segment needs real
        // decoding.
        val file = File(dir, "d e+1%.bin").apply { writeBytes(bytes) }
        // URLEncoder writes spaces as +, which a path segment would keep as a literal plus, so
        // each + becomes %20; a real + in the name is already %2B.
        val url = "/api/v2/download/" + q(file.path).replace("+", "%20") // the whole path, encoded as one segment
        val whole = mac.get(url)
        assertEquals(whole.text(), 200, whole.statusCode())
        assertArrayEquals(bytes, whole.body())
        assertTrue(whole.headers().firstValue("Content-Disposition").get().startsWith("attachment"))
        // Range bytes=10-19 is inclusive at both ends, so the 206 body carries ten bytes, indexes
        // 10 through 19, which copyOfRange(10, 20) gives.
        val part = mac.get(url, mapOf("Range" to "bytes=10-19"))
        assertEquals(206, part.statusCode())
        assertArrayEquals(bytes.copyOfRange(10, 20), part.body())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun thumbnail() {
        val mac = pairedMac()
        val png = File(dir, "p.png")
        val bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        val thumb = mac.get("/api/v2/thumbnail?size=64&path=" + q(png))
        assertEquals(thumb.text(), 200, thumb.statusCode())
        assertEquals("image/jpeg", thumb.headers().firstValue("Content-Type").get())
        val decoded = BitmapFactory.decodeByteArray(thumb.body(), 0, thumb.body().size)
        // The 200 × 100 image at size=64 scales its longer side to 64 and keeps the 2:1 ratio,
        // giving 64 × 32.
        assertEquals(64 to 32, decoded.width to decoded.height)
        val txt = File(dir, "t.txt").apply { writeText("text") }
        // A text file has no thumbnail and answers 415 unsupported.
        assertError(415, "unsupported", mac.get("/api/v2/thumbnail?size=64&path=" + q(txt)))
    }

    @Test
    fun logExport() {
        val mac = pairedMac()
        val logs = mac.get("/api/v2/logs")
        assertEquals(logs.text(), 200, logs.statusCode())
        // Reads every zip entry into a name-to-text map; nextEntry returns null at the end, which
        // ends generateSequence.
        val entries = ZipInputStream(logs.body().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.associate { it.name to String(zip.readBytes()) }
        }
        // Only the first line of the transfer369.jsonl entry is checked, and it must be a JSON
        // object with a msg key.
        val first = entries["transfer369.jsonl"]?.lineSequence()?.first()
        assertTrue("$entries", first != null && JSONObject(first).has("msg"))
    }

    @Test
    fun sendRequestTimesOutAndCancel() {
        val mac = pairedMac()
        val files = """{"f":{"fileName":"s.bin","size":1,"mimeType":"application/octet-stream"}}"""
        val started = System.nanoTime()
        // Nothing on the phone answers this offer, so the server must give up by itself. The await
        // allows 45 seconds, and the elapsed time, nanoseconds divided by 1,000,000, must be at
        // least 29,000 ms.
        val offer = mac.postAsync("/api/v2/send-request", """{"files":$files,"fingerprint":"${mac.fingerprint}"}""")
        phone.awaitUntil("send-request answer", 45) { offer.isDone }
        assertTrue((System.nanoTime() - started) / 1_000_000 >= 29_000)
        val answer = offer.get()
        assertEquals(answer.text(), 200, answer.statusCode())
        // A timed-out offer is still HTTP 200, with accepted false and the reason text.
        assertFalse(answer.json().getBoolean("accepted"))
        assertEquals("Request timed out", answer.json().getString("reason"))

        val (sessionId, _) = prepare(mac, "c.bin", ByteArray(1))
        // Cancel answers cancelled once; a second cancel finds no session and answers 404.
        assertEquals("cancelled", mac.post("/api/v2/cancel", """{"sessionId":"$sessionId"}""").json().getString("status"))
        assertError(404, "not_found", mac.post("/api/v2/cancel", """{"sessionId":"$sessionId"}"""))
    }

    private fun startPhone(): TestClient {
        phone = AppDriver()
        phone.startServer()
        return TestClient(phone.app.actualPort)
    }

    private fun pairedMac() = startPhone().also { phone.pair(it) }

    /** Opens an upload session for one file of [bytes]; gives its session id and the file's token. */
    private fun prepare(mac: TestClient, name: String, bytes: ByteArray, sha256: String = TestClient.sha256(bytes)): Pair<String, String> {
        // Every upload here uses the single file id f1, which upload sends in X-File-Id; sha256
        // defaults to the data's own digest, so a mismatch must be asked for.
        val file = """{"fileName":"$name","size":${bytes.size},"mimeType":"application/octet-stream","sha256":"$sha256"}"""
        val answer = mac.post("/api/v2/prepare-upload", """{"files":{"f1":$file}}""").json()
        return answer.getString("sessionId") to answer.getJSONObject("files").getJSONObject("f1").getString("token")
    }

    /**
     * Posts body as file f1 into the test folder; extra is added last, so a key in extra replaces
     * the default header of the same name.
     */
    private fun upload(mac: TestClient, session: Pair<String, String>, body: ByteArray, extra: Map<String, String> = emptyMap()) =
        mac.send(
            mac.request(
                "/api/v2/upload",
                mapOf("X-Session-Id" to session.first, "X-File-Id" to "f1", "X-Token" to session.second, "X-Target-Dir" to dir.path) + extra,
            ).POST(BodyPublishers.ofByteArray(body)),
        )

    /**
     * Form encoding turns / into %2F, so a whole path travels as one query value or path segment.
     */
    private fun q(path: Any) = URLEncoder.encode(path.toString(), "UTF-8")

    private fun assertError(status: Int, error: String, response: HttpResponse<ByteArray>) {
        // The response text is the message, so a wrong status shows the server's body.
        assertEquals(response.text(), status, response.statusCode())
        assertEquals(error, response.json().getString("error"))
    }
}
