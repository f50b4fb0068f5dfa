/*
 * Drives PinManager through pairing: the six-digit PIN both sides derive from the two
 * fingerprints, one successful validation per pairing, three misses leading to a five-minute
 * lockout, tries from another device that use up no attempts, expiry between 20 and 21 seconds,
 * and cancel. JUnit makes a new instance for each test, so each test starts with a fresh
 * PinManager.
 */
package xyz.cytano.transfer.companion

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import xyz.cytano.transfer.companion.security.PinManager
import xyz.cytano.transfer.companion.security.PinManager.PinResult
import java.time.Duration

/** Instrumenting the package puts PinManager's System.currentTimeMillis() on Robolectric's clock. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["xyz.cytano.transfer.companion.security"])
class PinManagerTest {
    private val mac = "AA:11"
    private val phone = "BB:22"
    private val pins = PinManager()

    /**
     * Shifts each digit up by one, with 9 wrapping to 0, so "123459" becomes "234560": still six
     * digits, but different at every place.
     */
    private fun wrong(pin: String) = pin.map { if (it == '9') '0' else it + 1 }.joinToString("")

    @Test
    fun bothSidesDeriveTheSamePinAndItPairsOnce() {
        val pin = pins.generatePin(mac, phone)!!
        // computeSasPin takes the two fingerprints in the reverse order from generatePin and must
        // give the same PIN.
        assertEquals(PinManager.computeSasPin(phone, mac), pin)
        assertTrue(pin, Regex("\\d{6}").matches(pin))
        assertNotEquals(pin, PinManager.computeSasPin(mac, "CC:33"))
        assertEquals(PinResult.Valid, pins.validatePin(pin, mac))
        // A PIN that succeeded ends the pairing, so using it again finds nothing pending.
        assertEquals(PinResult.NoPendingPairing, pins.validatePin(pin, mac))
    }

    @Test
    fun missesCountDownThenLockOutForFiveMinutes() {
        val pin = pins.generatePin(mac, phone)!!
        // Invalid carries the tries left: 2, then 1, and the third miss locks the device out for
        // 300 seconds.
        assertEquals(PinResult.Invalid(2), pins.validatePin(wrong(pin), mac))
        assertEquals(PinResult.Invalid(1), pins.validatePin(wrong(pin), mac))
        assertEquals(PinResult.LockedOut(300), pins.validatePin(wrong(pin), mac))
        // No new pairing can start during the lockout.
        assertNull(pins.generatePin(mac, phone))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100))
        // After 100 seconds, 200 are left, and even the right PIN is refused.
        assertEquals(PinResult.LockedOut(200), pins.validatePin(pin, mac))
        // 100 + 201 = 301 seconds is past the 300-second lockout.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(201))
        val again = pins.generatePin(mac, phone)!!
        // The new pairing starts again from two tries left.
        assertEquals(PinResult.Invalid(2), pins.validatePin(wrong(again), mac))
        assertEquals(PinResult.Valid, pins.validatePin(again, mac))
    }

    @Test
    fun wrongDeviceExpiryAndCancel() {
        val pin = pins.generatePin(mac, phone)!!
        // Tries from another fingerprint get WrongDevice and use up no attempts: the next miss
        // from the right device still leaves two.
        repeat(3) { assertEquals(PinResult.WrongDevice, pins.validatePin(pin, "EE:99")) }
        assertEquals(PinResult.Invalid(2), pins.validatePin(wrong(pin), mac))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20))
        // The PIN is still valid 20 seconds after it was made.
        assertEquals(PinResult.Valid, pins.validatePin(pin, mac))

        // The returned PIN is not kept because the same two fingerprints give the same PIN as
        // before.
        pins.generatePin(mac, phone)
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21))
        // 21 seconds is past the lifetime, and the expired pairing is then dropped.
        assertEquals(PinResult.Expired, pins.validatePin(pin, mac))
        assertEquals(PinResult.NoPendingPairing, pins.validatePin(pin, mac))

        pins.generatePin(mac, phone)
        pins.cancelPairing()
        // After cancel, even the right PIN finds nothing pending.
        assertEquals(PinResult.NoPendingPairing, pins.validatePin(pin, mac))
    }
}
