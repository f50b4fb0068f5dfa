package xyz.cytano.transfer.companion

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class ScreenTest {
    private lateinit var phone: AppDriver

    @After
    fun finish() = phone.finish()

    @Test
    fun startAndStopFromTheScreen() {
        phone = AppDriver()
        assertTrue(phone.texts().toString(), "Tap Start to begin" in phone.texts())
        phone.startServer()
        assertTrue(phone.texts().toString(), "Ready — waiting for your Mac" in phone.texts())
        assertTrue(phone.texts().toString(), "Auto-off in 20m" in phone.texts())
        assertTrue(phone.serviceRunning)
        assertEquals("Server running — ready for transfers", phone.notificationText())
        val info = TestClient(phone.app.actualPort).get("/api/v2/info")
        assertEquals(200, info.statusCode())
        assertEquals(phone.app.deviceAlias, info.json().getString("alias"))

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
        val request = mac.post("/api/v2/pair-request", mac.deviceJson())
        assertEquals(200, request.statusCode())
        val pin = request.json().getString("pin")
        phone.awaitText(pin)
        val confirm = mac.postAsync("/api/v2/pair-confirm", mac.deviceJson(""","pin":"$pin""""))
        phone.awaitText("Approve")
        phone.tap("Approve")
        val answer = confirm.get()
        assertEquals(200, answer.statusCode())
        assertEquals(phone.app.certificateManager.fingerprint, answer.json().getString("fingerprint"))
        phone.awaitText("1 device paired")
    }
}
