/*
 * Drives the app's screen through AppDriver under Robolectric on a 360×640 dp xhdpi configuration,
 * while TestClient plays the desktop over HTTPS to the port the app reports as actualPort. Each
 * test builds its own AppDriver into the shared phone field, and the @After method finishes it. A
 * test must therefore assign phone before anything in it can fail. The tests check visible texts,
 * service and notification state, and HTTP answers. They cover start and stop, PIN pairing
 * approved or denied, the Wi-Fi and storage refusals, the update check, the idle auto-off, and the
 * upload and download cards.
 */
package xyz.cytano.transfer.companion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import android.net.wifi.WifiManager
import android.provider.Settings
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.net.URLEncoder
import java.net.http.HttpRequest
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScreenTest {
    private lateinit var phone: AppDriver

    @After
    fun finish() = phone.finish()

    @Test
    fun startAndStopFromTheScreen() {
        phone = AppDriver()
        // Passing texts().toString() as the assertion message prints every visible text when the
        // expected one is missing.
        assertTrue(phone.texts().toString(), "Tap Start to begin" in phone.texts())
        phone.startServer()
        assertTrue(phone.texts().toString(), "Ready — waiting for your Mac" in phone.texts())
        // A fresh start shows the full 20-minute countdown; idleServerTurnsItselfOffAfter20Minutes
        // follows it down to 1m and then off.
        assertTrue(phone.texts().toString(), "Auto-off in 20m" in phone.texts())
        assertTrue(phone.serviceRunning)
        assertEquals("Server running — ready for transfers", phone.notificationText())
        // The info route answers before any pairing, and its alias must equal the app's
        // deviceAlias.
        val info = TestClient(phone.app.actualPort).get("/api/v2/info")
        assertEquals(200, info.statusCode())
        assertEquals(phone.app.deviceAlias, info.json().getString("alias"))

        // After Stop, the start prompt, the service flag and the server flag must all be reset.
        phone.tap("Stop")
        phone.awaitText("Tap Start to begin")
        assertFalse(phone.serviceRunning)
        assertFalse(phone.app.isServerRunning)
    }

    @Test
    fun pairingByPinWithApprove() {
        phone = AppDriver()
        phone.startServer()
        val mac = TestClient(phone.app.actualPort)
        // pair-request answers at once with a PIN, and the phone must show that same PIN.
        val request = mac.post("/api/v2/pair-request", mac.deviceJson())
        assertEquals(200, request.statusCode())
        val pin = request.json().getString("pin")
        phone.awaitText(pin)
        // The answer to pair-confirm is read only after the tap below, so the call runs on another
        // thread through postAsync while the test taps Approve.
        val confirm = mac.postAsync("/api/v2/pair-confirm", mac.deviceJson(""","pin":"$pin""""))
        phone.awaitText("Approve")
        phone.tap("Approve")
        val answer = confirm.get()
        assertEquals(200, answer.statusCode())
        // An approved pairing returns the phone's own certificate fingerprint to the desktop.
        assertEquals(phone.app.certificateManager.fingerprint, answer.json().getString("fingerprint"))
        phone.awaitText("1 device paired")
    }

    @Test
    fun pairingDeniedOnThePhone() {
        phone = AppDriver()
        phone.startServer()
        val mac = TestClient(phone.app.actualPort)
        val pin = mac.post("/api/v2/pair-request", mac.deviceJson()).json().getString("pin")
        val confirm = mac.postAsync("/api/v2/pair-confirm", mac.deviceJson(""","pin":"$pin""""))
        phone.awaitText("Deny")
        phone.tap("Deny")
        val answer = confirm.get()
        // Denial answers 403 with status rejected, and the desktop's fingerprint must not end up
        // in the trust store.
        assertEquals(403, answer.statusCode())
        assertEquals("rejected", answer.json().getString("status"))
        assertFalse(phone.app.trustStore.isTrusted(mac.fingerprint))
        phone.awaitText("Ready — waiting for your Mac")
    }

    @Test
    fun wifiOffRefusedWithTheBanner() {
        phone = AppDriver()
        // The setter is deprecated, hence the suppression; with Wi-Fi off, Start must be refused
        // with a banner while the start prompt stays.
        @Suppress("DEPRECATION")
        phone.app.getSystemService(WifiManager::class.java).isWifiEnabled = false
        phone.tap("Start")
        val banner = "Wi-Fi is off. Turn on Wi-Fi to start the server."
        assertTrue(phone.texts().toString(), banner in phone.texts())
        assertTrue("Tap Start to begin" in phone.texts())
        // Dismiss removes only the banner.
        phone.tap("Dismiss")
        assertFalse(banner in phone.texts())
    }

    @Test
    fun storageBannerOpensAllFilesSettings() {
        phone = AppDriver(storageGranted = false)
        assertTrue(phone.texts().toString(), "Storage permission required" in phone.texts())
        phone.tap("Grant Permission")
        // Robolectric records the started activity instead of launching it; its action and
        // package: URI must point at this app's all-files access page.
        val intent = shadowOf(phone.activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, intent.action)
        assertEquals("package:${phone.app.packageName}", intent.dataString)
    }

    @Test
    fun updateBadgeRunsItsCheck() {
        phone = AppDriver()
        // Only the failure text is checked, so the test passes as long as the check ends and
        // reports its outcome on screen.
        phone.tap("Check for updates")
        phone.awaitText("Unable to check")
    }

    @Test
    @Config(instrumentedPackages = ["unnamed"]) // the view model's clock is Robolectric's
    fun idleServerTurnsItselfOffAfter20Minutes() {
        phone = AppDriver()
        phone.startServer()
        ShadowChoreographer.setFrameDelay(Duration.ofSeconds(1)) // fewer frames in 20 minutes
        // 19 × 60,000 ms = 1,140,000 ms leaves 60,000 ms of the 20-minute limit, which the screen
        // shows as Auto-off in 1m.
        phone.idle(19 * 60_000L)
        assertTrue(phone.texts().toString(), "Auto-off in 1m" in phone.texts())
        // One more minute makes 20 × 60,000 = 1,200,000 ms, after which the start prompt must
        // return and the server must be stopped.
        phone.idle(60_000L)
        phone.awaitText("Tap Start to begin")
        assertFalse(phone.app.isServerRunning)
    }

    @Test
    fun uploadBatchShowsItsCard() {
        phone = AppDriver()
        phone.startServer()
        // phone.pair(it) pairs this client before any transfer route is called.
        val mac = TestClient(phone.app.actualPort).also { phone.pair(it) }
        // 300,000 + 200,000 bytes matches the totalBytes of 500000 announced to upload-session.
        val files = listOf("a.bin" to ByteArray(300_000) { it.toByte() }, "b.bin" to ByteArray(200_000) { 7 })
        // Opening the session alone makes the card show the first of two files.
        mac.post("/api/v2/upload-session", """{"fileCount":2,"totalBytes":500000}""")
        phone.awaitText("Receiving 1 of 2")
        // Builds {"files":{"a.bin":{...},"b.bin":{...}}}, using each file name as its file id,
        // which the uploads repeat in X-File-Id.
        val prepared = mac.post("/api/v2/prepare-upload", files.joinToString(",", """{"files":{""", "}}") { (name, bytes) ->
            """"$name":{"fileName":"$name","size":${bytes.size},"mimeType":"application/octet-stream"}"""
        }).json()
        // nanoTime in the folder name keeps this batch apart from files of earlier runs; the
        // folder is removed at the end.
        val target = File(AppDriver.STORAGE, "Download/batch-${System.nanoTime()}")
        for ((name, bytes) in files) {
            // Each file is posted with the session id and its own token from prepare-upload; the
            // response text is the assertion message.
            val upload = mac.send(mac.request("/api/v2/upload", mapOf(
                "X-Session-Id" to prepared.getString("sessionId"), "X-File-Id" to name, "X-Target-Dir" to target.path,
                "X-Token" to prepared.getJSONObject("files").getJSONObject(name).getString("token"),
            )).POST(HttpRequest.BodyPublishers.ofByteArray(bytes)))
            assertEquals(upload.text(), 200, upload.statusCode())
        }
        phone.awaitText("Receiving 2 of 2")
        // Ending the session with completed true turns the card to Received.
        mac.post("/api/v2/upload-session/end", """{"completed":true}""")
        phone.awaitText("Received")
        target.deleteRecursively()
    }

    @Test
    fun downloadSessionShowsItsCard() {
        phone = AppDriver()
        phone.startServer()
        val mac = TestClient(phone.app.actualPort).also { phone.pair(it) }
        // The 100,000 bytes match the totalBytes announced to download-session.
        val file = File(AppDriver.STORAGE, "Download/photo-${System.nanoTime()}.jpg").apply { writeBytes(ByteArray(100_000) { 1 }) }
        mac.post("/api/v2/download-session", """{"fileCount":1,"totalBytes":100000}""")
        phone.awaitText("Sending")
        // The whole file path, URL-encoded, forms one path segment of the download route.
        assertEquals(200, mac.get("/api/v2/download/" + URLEncoder.encode(file.path, "UTF-8")).statusCode())
        // The card shows the file's name once its download has begun.
        phone.awaitText(file.name)
        mac.post("/api/v2/download-session/end", """{"completed":true}""")
        phone.awaitText("Sent")
        file.delete()
    }
}
