/*
 * Keeps the trusted peer devices as one JSON array string under a single SharedPreferences key.
 * Every lookup decodes the whole list. Every change reads the list, edits that copy and writes the
 * full array back through save, one change at a time. Lookups match mainly by fingerprint, while
 * addTrustedDevice also replaces entries that share an alias or a non-empty deviceId.
 */
package xyz.cytano.transfer.companion.security

import android.content.Context
import android.content.SharedPreferences

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.CategoryLogger

class TrustStore(context: Context) {

    /**
     * lastSeen is a var so that updateLastSeen can change it on the decoded entry before the list
     * is saved.
     */
    @Serializable
    data class TrustedDevice(
        val deviceId: String,
        val alias: String,
        val fingerprint: String,
        val platform: String,
        val pairedAt: Long,
        var lastSeen: Long
    )

    companion object {
        private const val PREFS_NAME = "transfer369_trust_store"
        private const val KEY_DEVICES = "trusted_devices"
        private const val TAG = "TrustStore"

        /**
         * Any one match is enough, so a candidate with a new fingerprint but an existing alias
         * still replaces that entry. An empty candidate deviceId never matches on deviceId.
         */
        private fun isSameDevice(existing: TrustedDevice, candidate: TrustedDevice): Boolean {
            return existing.fingerprint == candidate.fingerprint ||
                existing.alias == candidate.alias ||
                (candidate.deviceId.isNotEmpty() && existing.deviceId == candidate.deviceId)
        }
    }

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * ignoreUnknownKeys skips stored fields that TrustedDevice lacks, and isLenient accepts
     * relaxed JSON syntax.
     */
    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    fun isTrusted(fingerprint: String): Boolean {
        return getTrustedDevices().any { it.fingerprint == fingerprint }
    }

    fun getByFingerprint(fingerprint: String): TrustedDevice? {
        return getTrustedDevices().find { it.fingerprint == fingerprint }
    }

    fun getByDeviceId(deviceId: String): TrustedDevice? {
        // An empty id returns null rather than matching stored entries whose ids are also empty.
        if (deviceId.isEmpty()) return null
        return getTrustedDevices().find { it.deviceId == deviceId }
    }

    fun getTrustedDevices(): List<TrustedDevice> {
        // If no value is stored under the key, the result is an empty list.
        val jsonStr = prefs.getString(KEY_DEVICES, null) ?: return emptyList()
        return try {
            json.decodeFromString(ListSerializer(TrustedDevice.serializer()), jsonStr)
        } catch (e: Exception) {
            AppLogger.security.errorWithStack(e, "Failed to parse trust store")
            emptyList()
        }
    }

    @Synchronized
    fun addTrustedDevice(device: TrustedDevice) {
        val devices = getTrustedDevices().toMutableList()
        // Drops every entry that isSameDevice matches, so the new record becomes the only one for
        // that device and sits at the end of the list.
        devices.removeAll { isSameDevice(it, device) }
        devices.add(device)
        save(devices)
        CategoryLogger.debug(AppLogger.security, "Added trusted device: ${device.alias} (${device.fingerprint.take(20)}...)")
    }

    @Synchronized
    fun updateLastSeen(fingerprint: String) {
        val devices = getTrustedDevices().toMutableList()
        // If no entry has the fingerprint, the unchanged list is still written.
        devices.find { it.fingerprint == fingerprint }?.lastSeen = System.currentTimeMillis()
        save(devices)
    }

    @Synchronized
    fun removeTrustedDevice(fingerprint: String) {
        val devices = getTrustedDevices().toMutableList()
        val removed = devices.removeAll { it.fingerprint == fingerprint }
        // Writes only when an entry was actually removed.
        if (removed) {
            save(devices)
            CategoryLogger.debug(AppLogger.security, "Revoked trust for device: ${fingerprint.take(20)}...")
        }
    }

    fun clearAll() {
        prefs.edit().remove(KEY_DEVICES).apply()
        CategoryLogger.debug(AppLogger.security, "Cleared all trusted devices")
    }

    /**
     * apply updates the in-memory preferences at once and writes them to disk in the background.
     */
    private fun save(devices: List<TrustedDevice>) {
        prefs.edit()
            .putString(KEY_DEVICES, json.encodeToString(ListSerializer(TrustedDevice.serializer()), devices))
            .apply()
    }
}
