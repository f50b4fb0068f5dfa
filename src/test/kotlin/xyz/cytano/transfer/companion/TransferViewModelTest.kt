/*
 * Feeds server events straight into the running FileServer's onEvent and checks the view model's
 * transfer card as a six-item list. The items are the active flag, label, detail, file fraction,
 * total fraction and speed. The server is started in @Before. emit runs the main looper without
 * moving time, while later moves Robolectric's clock so speed can be measured between events. The
 * idle calls after a batch ends show the card holding its final label and then resetting.
 */
package xyz.cytano.transfer.companion

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowPowerManager
import org.robolectric.shadows.ShadowSystemClock
import xyz.cytano.transfer.companion.server.FileServer.ServerEvent
import java.time.Duration

/** Instrumenting "unnamed" puts the view model's System.currentTimeMillis() on Robolectric's clock. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["unnamed"])
class TransferViewModelTest {
    private lateinit var phone: AppDriver

    @Before
    fun start() {
        phone = AppDriver()
        phone.startServer()
    }

    @After
    fun finish() = phone.finish()

    /** Emits [event] as the server does; runs the main looper without moving its clock. */
    private fun emit(event: ServerEvent) {
        phone.app.fileServer!!.onEvent(event)
        phone.idle(0)
    }

    /**
     * Moves Robolectric's clock by ms, which the view model reads as the time between progress
     * events.
     */
    private fun later(ms: Long) = ShadowSystemClock.advanceBy(Duration.ofMillis(ms))

    private fun card() = with(phone.vm) {
        listOf(transferActive.value, transferLabel.value, transferDetail.value,
            transferFileFraction.value, transferTotalFraction.value, transferSpeed.value)
    }

    @Test
    fun receiveBatch() {
        emit(ServerEvent.ReceiveBatchStarted(2, 2_000_000))
        assertEquals(listOf(true, "Receiving 1 of 2", "", 0f, 0f, ""), card())
        emit(ServerEvent.FileProgress("in/a.bin", 500_000, 1_000_000, false))
        // The total is 500,000 of 2,000,000 = 0.25; speed stays empty at this first sample.
        assertEquals(listOf(true, "Receiving 1 of 2", "a.bin", 0.5f, 0.25f, ""), card())
        later(500)
        emit(ServerEvent.FileReceived("a.bin", 1_000_000))
        emit(ServerEvent.FileProgress("in/b.bin", 500_000, 1_000_000, false)) // 1 MB in 0.5 s
        // The total is a.bin's 1,000,000 plus 500,000 of b.bin, 1,500,000 / 2,000,000 = 0.75.
        // Since the last sample, 500,000 + 500,000 = 1,000,000 bytes came in 500 ms, shown as 2.0
        // MB/s.
        assertEquals(listOf(true, "Receiving 2 of 2", "b.bin", 0.5f, 0.75f, "2.0 MB/s"), card())
        emit(ServerEvent.ReceiveBatchEnded(true))
        assertEquals(listOf(true, "Received", "", 1f, 1f, ""), card())
        // The finished card still holds after 2,500 ms and is cleared by 3,100 ms, with the total
        // fraction back at -1.
        phone.idle(2_500)
        assertEquals("Received", phone.vm.transferLabel.value)
        phone.idle(600)
        assertEquals(listOf(false, "", "", 0f, -1f, ""), card())

        emit(ServerEvent.ReceiveBatchStarted(1, 10))
        // With a single file, the label drops the count.
        assertEquals(listOf(true, "Receiving", "", 0f, 0f, ""), card())
        // A batch that ends without completing clears the card at once, with no Received hold.
        emit(ServerEvent.ReceiveBatchEnded(false))
        assertEquals(listOf(false, "", "", 0f, -1f, ""), card())
    }

    @Test
    fun stopReleasesTheWakeLockThatActivityRefreshed() {
        // Two events in a row, then Stop, must leave the latest wake lock that ShadowPowerManager
        // saw not held.
        emit(ServerEvent.PairApprovalDismissed)
        emit(ServerEvent.PairApprovalDismissed)
        phone.tap("Stop")
        phone.awaitText("Start")
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    @Test
    fun sendBatch() {
        emit(ServerEvent.SendBatchStarted(3, 4_000_000))
        assertEquals(listOf(true, "Sending 1 of 3", "", 0f, 0f, ""), card())
        emit(ServerEvent.SendBatchProgress("out/c.bin", 2_000_000, 4_000_000, 2, 3, 500_000, 1_000_000))
        // The total is 2,000,000 / 4,000,000 = 0.5 and the file 500,000 / 1,000,000; the label
        // takes 2 from the event.
        assertEquals(listOf(true, "Sending 2 of 3", "c.bin", 0.5f, 0.5f, ""), card())
        later(500)
        // The fourth argument, 7, is above the count 3, yet the label reads 3 of 3. The total is
        // 2,250,000 / 4,000,000 = 0.5625, and 250,000 bytes in 500 ms shows as 500 KB/s.
        emit(ServerEvent.SendBatchProgress("out/d.bin", 2_250_000, 4_000_000, 7, 3, 250_000, 1_000_000)) // 250 KB in 0.5 s
        assertEquals(listOf(true, "Sending 3 of 3", "d.bin", 0.25f, 0.5625f, "500 KB/s"), card())
        emit(ServerEvent.SendBatchEnded(true))
        assertEquals(listOf(true, "Sent", "", 1f, 1f, ""), card())
        // 3,100 ms passes the same hold as receiving, after which the card resets.
        phone.idle(3_100)
        assertEquals(listOf(false, "", "", 0f, -1f, ""), card())
    }
}
