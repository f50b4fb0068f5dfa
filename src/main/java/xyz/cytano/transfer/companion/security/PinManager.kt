/*
 * Derives a six-digit PIN from two device fingerprints and uses it to gate pairing. generatePin
 * records the PIN, the time it was made and the requesting fingerprint. validatePin then checks an
 * entered PIN against that single pending state, counts misses and imposes a lockout that lasts
 * for a set time. All public methods are synchronized on the instance. A pending pairing ends on
 * success, expiry, lockout or cancelPairing, and validatePin then reports NoPendingPairing until
 * generatePin runs again.
 */
package xyz.cytano.transfer.companion.security

import java.security.MessageDigest

import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.CategoryLogger

class PinManager {

    companion object {
        private const val PIN_LENGTH = 6
        private const val MAX_ATTEMPTS = 3
        /**
         * Five minutes, reported as LockedOut(300) when the third miss starts the lockout.
         */
        private const val LOCKOUT_MS = 300_000L
        /**
         * A PIN stays valid while at most 20,000 ms have passed since generatePin, because the
         * check uses a strict greater-than.
         */
        private const val PIN_VALIDITY_MS = 20_000L
        const val PIN_VALIDITY_SECONDS = 20L

        // Both sides sort the fingerprint pair, so they derive the same PIN regardless of role.
        fun computeSasPin(clientFingerprint: String, serverFingerprint: String): String {
            // minOf and maxOf compare the strings lexicographically, and the '|' joins them into
            // one hashed input.
            val sorted = minOf(clientFingerprint, serverFingerprint) + "|" + maxOf(
                clientFingerprint, serverFingerprint
            )
            val digest = MessageDigest.getInstance("SHA-256").digest(sorted.toByteArray())
            // Reads the first four digest bytes as an unsigned big-endian 32-bit value and keeps
            // its last six decimal digits, so a value of 1,000,123 becomes 123.
            val num = (
                (digest[0].toLong() and 0xFF shl 24) or
                (digest[1].toLong() and 0xFF shl 16) or
                (digest[2].toLong() and 0xFF shl 8) or
                (digest[3].toLong() and 0xFF)
            ) % 1_000_000
            // Zero-pads to PIN_LENGTH, so 123 is returned as "000123".
            return "%0${PIN_LENGTH}d".format(num.toInt())
        }
    }

    /**
     * Null means no pairing is pending. It is set by generatePin and cleared by clearPin.
     */
    private var currentPin: String? = null
    private var pinGeneratedAt: Long = 0L
    /**
     * Counts misses against the current PIN. Only generatePin resets it.
     */
    private var failedAttempts: Int = 0
    /**
     * Epoch millis before which generatePin and validatePin refuse to act, with 0 meaning never
     * locked.
     */
    private var lockedUntil: Long = 0L
    /**
     * Fingerprint of the device that requested the PIN. validatePin accepts attempts only from
     * this fingerprint.
     */
    private var pendingFingerprint: String? = null

    @Synchronized
    fun generatePin(
        requesterFingerprint: String,
        serverFingerprint: String
    ): String? {
        // During a lockout no PIN is produced, and any pending state is left as it is.
        if (isLockedOut()) {
            CategoryLogger.warn(AppLogger.security, "Pairing is locked for ${remainingLockoutSeconds()}s")
            return null
        }
        val pin = computeSasPin(requesterFingerprint, serverFingerprint)
        currentPin = pin
        pinGeneratedAt = System.currentTimeMillis()
        failedAttempts = 0
        pendingFingerprint = requesterFingerprint
        CategoryLogger.debug(AppLogger.security, "Generated SAS PIN for fingerprint: ${requesterFingerprint.take(20)}...")
        return pin
    }

    @Synchronized
    fun validatePin(pin: String, fingerprint: String): PinResult {
        if (isLockedOut()) {
            return PinResult.LockedOut(remainingLockoutSeconds())
        }
        val currentPin = this.currentPin
        if (currentPin == null) {
            return PinResult.NoPendingPairing
        }
        // A mismatched fingerprint returns WrongDevice without counting as a failed attempt.
        if (fingerprint != pendingFingerprint) {
            return PinResult.WrongDevice
        }
        // Expiry is checked before the PIN is compared, so a late correct PIN still yields Expired
        // and ends the pairing.
        if (System.currentTimeMillis() - pinGeneratedAt > PIN_VALIDITY_MS) {
            clearPin()
            return PinResult.Expired
        }
        val isEqual = MessageDigest.isEqual(pin.toByteArray(), currentPin.toByteArray())
        return if (isEqual) {
            clearPin()
            PinResult.Valid
        } else {
            failedAttempts++
            if (failedAttempts >= MAX_ATTEMPTS) {
                lockedUntil = System.currentTimeMillis() + LOCKOUT_MS
                clearPin()
                PinResult.LockedOut(LOCKOUT_MS / 1000)
            } else {
                PinResult.Invalid(MAX_ATTEMPTS - failedAttempts)
            }
        }
    }

    @Synchronized
    fun getPendingFingerprint(): String? = pendingFingerprint

    @Synchronized
    fun hasPendingPairing(): Boolean = currentPin != null

    @Synchronized
    fun cancelPairing() {
        if (currentPin != null) {
            CategoryLogger.debug(AppLogger.security, "Pairing cancelled")
            clearPin()
        }
    }

    @Synchronized
    fun isLockedOut(): Boolean = System.currentTimeMillis() < lockedUntil

    /**
     * Integer division truncates, so 4,500 ms left reports 4. maxOf turns a lockout that has
     * passed into 0.
     */
    private fun remainingLockoutSeconds(): Long = maxOf(0L, (lockedUntil - System.currentTimeMillis()) / 1000)

    /**
     * Leaves failedAttempts and lockedUntil unchanged.
     */
    private fun clearPin() {
        currentPin = null
        pendingFingerprint = null
    }

    sealed class PinResult {
        data object Valid : PinResult()
        data class Invalid(val remainingAttempts: Int) : PinResult()
        data object Expired : PinResult()
        data object WrongDevice : PinResult()
        data class LockedOut(val remainingSeconds: Long) : PinResult()
        data object NoPendingPairing : PinResult()
    }
}
