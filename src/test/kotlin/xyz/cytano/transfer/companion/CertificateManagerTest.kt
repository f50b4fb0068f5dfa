/*
 * Checks the identity CertificateManager keeps in transfer369-ecdsa.p12 under filesDir. A second
 * instance must report the same fingerprint, and a store overwritten with bytes that are no valid
 * PKCS12 store must be replaced by a new self-signed EC certificate that is written back to that
 * file. storedCert reads the file directly with the manager's password and alias, independent of
 * the manager's own loading.
 */
package xyz.cytano.transfer.companion

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import xyz.cytano.transfer.companion.security.CertificateManager
import java.io.File
import java.security.KeyStore
import java.security.cert.X509Certificate

@RunWith(RobolectricTestRunner::class)
class CertificateManagerTest {
    private val context = RuntimeEnvironment.getApplication()
    private val p12 = File(context.filesDir, "transfer369-ecdsa.p12")

    private fun storedCert(manager: CertificateManager): X509Certificate {
        val ks = KeyStore.getInstance("PKCS12").apply { p12.inputStream().use { load(it, manager.keyStorePassword) } }
        return ks.getCertificate(manager.keyAlias) as X509Certificate
    }

    @Test
    fun identitySurvivesARestart() {
        val first = CertificateManager(context)
        val fingerprint = first.fingerprint
        val restarted = CertificateManager(context)
        assertEquals(fingerprint, restarted.fingerprint)
        // The fingerprint must also match one computed from the certificate on disk, not only the
        // value the instance holds.
        assertEquals(fingerprint, restarted.computeFingerprint(storedCert(restarted)))
    }

    @Test
    fun unreadableStoreIsReplacedByANewIdentity() {
        val old = CertificateManager(context).fingerprint
        p12.writeBytes(ByteArray(512) { (it * 31).toByte() })
        val manager = CertificateManager(context)
        val fingerprint = manager.fingerprint
        assertNotEquals(old, fingerprint)
        val cert = manager.getOrCreateKeyStore().getCertificate(manager.keyAlias) as X509Certificate
        assertEquals("EC", cert.publicKey.algorithm)
        // Version 3 means an X.509 v3 certificate.
        assertEquals(3, cert.version)
        assertEquals(cert.issuerX500Principal, cert.subjectX500Principal)
        cert.verify(cert.publicKey) // self-signed
        cert.checkValidity()
        assertEquals(fingerprint, manager.computeFingerprint(cert))
        assertEquals(cert, storedCert(manager))
        // A further instance reads the replacement back, so the new identity persisted.
        assertEquals(fingerprint, CertificateManager(context).fingerprint)
    }
}
