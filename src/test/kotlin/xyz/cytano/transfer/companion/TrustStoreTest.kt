/*
 * Checks TrustStore's list rules on the Robolectric application. Adding a device replaces any
 * entry with the same fingerprint, alias or non-empty device id and appends the new one last.
 * updateLastSeen, removal and isTrusted go by fingerprint alone. Devices are built with both long
 * fields at 1, so a refreshed lastSeen shows as larger.
 */
package xyz.cytano.transfer.companion

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.cytano.transfer.companion.security.TrustStore
import xyz.cytano.transfer.companion.security.TrustStore.TrustedDevice

@RunWith(RobolectricTestRunner::class)
class TrustStoreTest {
    private val store = TrustStore(RuntimeEnvironment.getApplication())

    private fun device(id: String, alias: String, fp: String) = TrustedDevice(id, alias, fp, "macOS", 1L, 1L)

    private fun fingerprints() = store.getTrustedDevices().map { it.fingerprint }

    @Test
    fun addReplacesTheSameDeviceByFingerprintAliasOrId() {
        store.addTrustedDevice(device("id-a", "Mac", "fp-a"))
        store.addTrustedDevice(device("id-b", "Linux", "fp-b"))
        store.addTrustedDevice(device("", "PC", "fp-c"))
        store.addTrustedDevice(device("id-x", "Mac2", "fp-a")) // same fingerprint
        // The fp-a entry is removed and added again, so it moves to the end.
        assertEquals(listOf("fp-b", "fp-c", "fp-a"), fingerprints())
        store.addTrustedDevice(device("id-y", "Mac2", "fp-new")) // same alias
        store.addTrustedDevice(device("id-b", "Linux2", "fp-b2")) // same deviceId
        store.addTrustedDevice(device("", "Win", "fp-d")) // empty deviceId matches nothing
        // Mac2 by alias drops fp-a and id-b drops fp-b, while Win with an empty id replaces
        // nothing.
        assertEquals(listOf("fp-c", "fp-new", "fp-b2", "fp-d"), fingerprints())
        assertEquals("Mac2", store.getByFingerprint("fp-new")!!.alias)
        // An empty id finds nothing, even though fp-c was stored with an empty id.
        assertNull(store.getByDeviceId(""))
    }

    @Test
    fun lastSeenAndRemovalGoByFingerprint() {
        store.addTrustedDevice(device("id-a", "Mac", "fp-a"))
        store.addTrustedDevice(device("id-b", "Linux", "fp-b"))
        store.updateLastSeen("fp-b")
        assertEquals(1L, store.getByFingerprint("fp-a")!!.lastSeen)
        assertTrue(store.getByFingerprint("fp-b")!!.lastSeen > 1L)
        // Removing by device id or by alias leaves both entries; only a fingerprint removes one.
        store.removeTrustedDevice("id-a")
        store.removeTrustedDevice("Mac")
        assertEquals(listOf("fp-a", "fp-b"), fingerprints())
        store.removeTrustedDevice("fp-a")
        assertFalse(store.isTrusted("fp-a"))
        assertEquals(listOf("fp-b"), fingerprints())
    }
}
