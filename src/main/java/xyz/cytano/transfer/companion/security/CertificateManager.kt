/*
 * Gives the app a lasting ECDSA P-256 identity: a key pair and a self-signed X.509 certificate
 * kept in a PKCS12 file under the app's files directory. getOrCreateKeyStore is the entry point.
 * It removes legacy keys, then loads the file with a random password held in private preferences,
 * and regenerates a new identity whenever loading fails or the entry is not an EC key.
 * Certificates are built by hand-written DER helpers and signed with SHA256withECDSA. The loaded
 * store and its fingerprint are cached in fields, and only migration clears them.
 */
package xyz.cytano.transfer.companion.security

import android.content.Context
import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.CategoryLogger
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.math.BigInteger
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Manages the device's ECDSA P-256 identity: a key pair with a self-signed
 * X.509 certificate, stored in a password-protected PKCS12 file.
 */
class CertificateManager(private val context: Context) {

  companion object {
    private const val KEY_ALIAS = "transfer369-ecdsa"
    private const val LEGACY_ANDROID_KEYSTORE_ALIAS = "transfer369-ecdsa"
    private const val LEGACY_ANDROID_KEYSTORE_ALIAS_OLD = "transfer369-device"
    private const val PREFS_NAME = "transfer369_crypto"
    private const val PREFS_KEY_PASSWORD = "ks_password"
    private const val PKCS12_FILE = "transfer369-ecdsa.p12"
    private const val LEGACY_PKCS12_FILE = "transfer369.p12"
    private const val CERT_VALIDITY_DAYS = 3650L
  }

  /**
   * Set only by getOrCreateKeyStore, and cleared only when migration deletes something, so a store
   * replaced outside this class is not seen.
   */
  private var cachedKeyStore: KeyStore? = null
  private var cachedFingerprint: String? = null

  /**
   * Each read goes through getOrCreatePassword and returns a new CharArray from the stored string,
   * which is the same password used for both the PKCS12 file and its key entry.
   */
  val keyStorePassword: CharArray
    get() = getOrCreatePassword()

  val keyAlias: String
    get() = KEY_ALIAS

  // ─── Self-signed X.509 Certificate (built on-device, zero external deps) ───

  /**
   * Create a self-signed X.509 certificate using pure Java DER encoding.
   * No Bouncy Castle — only java.security + java.math.
   */
  private fun createSelfSignedCert(keyPair: KeyPair): X509Certificate {
    val now = Date()
    // The Long constant keeps the product in Long arithmetic: 3650 days × 86,400,000 ms =
    // 315,360,000,000 ms, about ten years.
    val validUntil = Date(now.time + CERT_VALIDITY_DAYS * 24 * 60 * 60 * 1000L)
    // This draws 64 random bits as a non-negative BigInteger, so the encoded serial is positive
    // and at most 9 bytes once a sign byte is added.
    val serial = BigInteger(64, SecureRandom())
    val publicKey = keyPair.public

    // Build TBSCertificate
    val tbs = buildTBSCertificate(
      serial = serial,
      issuer = "CN=Transfer369, O=Transfer369",
      subject = "CN=Transfer369, O=Transfer369",
      notBefore = now,
      notAfter = validUntil,
      publicKey = publicKey,
    )

    // Hash the TBSCertificate and sign
    val signature = Signature.getInstance("SHA256withECDSA")
    signature.initSign(keyPair.private)
    signature.update(tbs)
    val sigBytes = signature.sign()

    // Assemble full certificate: TBS + signatureAlgorithm + signature
    val fullDer =
      tbs + derSequence(derOID("1.2.840.10045.4.3.2"))

    // The outer SEQUENCE holds TBSCertificate, AlgorithmIdentifier and BIT STRING signature, the
    // three fields of an X.509 Certificate.
    val fullCert = derSequence(fullDer + derBitString(sigBytes))

    val certFactory = CertificateFactory.getInstance("X.509")
    // Parsing the hand-built bytes with the platform factory means an encoding error throws here,
    // before anything is stored.
    return certFactory.generateCertificate(fullCert.inputStream()) as X509Certificate
  }

  /**
   * The leading zero byte is the count of unused bits, which is required because the signature is
   * a whole number of bytes.
   */
  private fun derBitString(data: ByteArray): ByteArray =
    derTag(0x03, byteArrayOf(0.toByte()) + data)

  /**
   * Context-specific constructed tag [n]; with n = 0 it yields 0xA0, the version field wrapper.
   */
  private fun derExplicit(tagNumber: Int, content: ByteArray): ByteArray =
    derTag(0xA0 + tagNumber, content)

  // ─── DER encoding helpers ────────────────────────────────────────────────────

  private fun derInteger(value: BigInteger): ByteArray {
    // toByteArray gives minimal two's-complement bytes and adds a 0x00 lead when the top bit is
    // set, so positive values stay positive in DER.
    val bytes = value.toByteArray()
    return derTag(0x02, bytes)
  }

  /**
   * DER short or long length form: 100 gives 0x64, 200 gives 0x81 0xC8, and 300 gives 0x82 0x01
   * 0x2C. Only two length bytes are ever produced.
   */
  private fun derLength(length: Int): ByteArray =
    when {
      length < 0x80 -> byteArrayOf(length.toByte())
      length < 0x100 -> byteArrayOf(0x81.toByte(), length.toByte())
      else -> byteArrayOf(0x82.toByte(), (length shr 8).toByte(), (length and 0xFF).toByte())
    }

  private fun derOID(oid: String): ByteArray {
    val ints = oid.split(".").map { it.toInt() }
    val encoded = mutableListOf<Byte>()
    // The first two arcs share one byte, X*40+Y, so 1.2 becomes 42 (0x2A).
    encoded.add((ints[0] * 40 + ints[1]).toByte())
    for (i in 2 until ints.size) {
      var value = ints[i]
      // Arcs of 128 or more are written base-128, most significant group first, with the high bit
      // set on all but the last byte. For example, 840 becomes 0x86 0x48.
      if (value < 0x80) {
        encoded.add(value.toByte())
      } else {
        val bytes = mutableListOf<Byte>()
        bytes.add((value and 0x7F).toByte())
        value = value shr 7
        while (value > 0) {
          bytes.add((0x80 or (value and 0x7F)).toByte())
          value = value shr 7
        }
        // The groups are collected least significant first, so they are reversed before output.
        bytes.reverse()
        encoded.addAll(bytes)
      }
    }
    return derTag(0x06, encoded.toByteArray())
  }

  private fun derSequence(vararg items: ByteArray): ByteArray {
    var result = ByteArray(0)
    for (item in items) result = result + item
    return derTag(0x30, result)
  }

  /**
   * A single ByteArray argument resolves to this overload instead of the vararg one. Both produce
   * the same SEQUENCE.
   */
  private fun derSequence(content: ByteArray): ByteArray = derTag(0x30, content)

  private fun derTag(tag: Int, content: ByteArray): ByteArray {
    val len = derLength(content.size)
    return byteArrayOf(tag.toByte()) + len + content
  }

  private fun derUTCTime(date: Date): ByteArray {
    val format = SimpleDateFormat("yyMMddHHmmss'Z'", Locale.US)
    format.timeZone = TimeZone.getTimeZone("UTC")
    // UTCTime carries only a two-digit year, formatted in UTC with a literal Z suffix.
    val bytes = format.format(date).toByteArray(Charsets.US_ASCII)
    return derTag(0x17, bytes)
  }

  private fun derUTF8String(value: String): ByteArray =
    derTag(0x0C, value.toByteArray(Charsets.UTF_8))

  /**
   * Only CN, O, OU and C are accepted. Any other attribute throws IllegalStateException through
   * error().
   */
  private fun derX500Name(dn: String): ByteArray {
    // Parse "CN=xxx, O=yyy" into RDNs
    val rdns = dn.split(",").map { it.trim() }.map { component ->
      val parts = component.split("=", limit = 2)
      val attr = parts[0]
      val value = parts[1]
      val oid = when (attr.trim()) {
        "CN" -> "2.5.4.3"
        "O" -> "2.5.4.10"
        "OU" -> "2.5.4.11"
        "C" -> "2.5.4.6"
        else -> error("Unknown attribute: $attr")
      }
      // Each RDN is a SET (0x31) holding one SEQUENCE of attribute OID and UTF8String value. The
      // RDNs keep the order they had in the input string.
      derTag(
        0x31,
        derSequence(
          derOID(oid) + derUTF8String(value.trim()),
        ),
      )
    }
    var nameContent = ByteArray(0)
    for (rdn in rdns) nameContent = nameContent + rdn
    return derSequence(nameContent)
  }

  private fun buildTBSCertificate(
    serial: BigInteger,
    issuer: String,
    subject: String,
    notBefore: Date,
    notAfter: Date,
    publicKey: PublicKey,
  ): ByteArray {
    // INTEGER 2 inside explicit [0] marks the certificate as X.509 v3.
    val version = derExplicit(0x00, derInteger(BigInteger.valueOf(2)))
    val serialNum = derInteger(serial)
    // This OID must match the signatureAlgorithm appended outside the TBS in createSelfSignedCert,
    // and the SHA256withECDSA Signature used there.
    val signatureAlg = derSequence(derOID("1.2.840.10045.4.3.2"))
    val issuerName = derX500Name(issuer)
    val validity = derSequence(
      derUTCTime(notBefore) + derUTCTime(notAfter),
    )
    val subjectName = derX500Name(subject)
    val pubKeyBytes =
      publicKey.encoded
    return derSequence(
      version + serialNum + signatureAlg + issuerName + validity + subjectName + pubKeyBytes,
    )
  }

  // ─── ECDSA P-256 key generation ─────────────────────────────────────────────

  private fun generateAndSaveKey(
    p12File: File,
    password: CharArray,
  ): KeyStore {
    val keyGen = KeyPairGenerator.getInstance("EC")
    keyGen.initialize(ECGenParameterSpec("secp256r1"), SecureRandom())
    val keyPair = keyGen.generateKeyPair()
    val cert = createSelfSignedCert(keyPair)

    val ks = KeyStore.getInstance("PKCS12")
    // Loading null initializes an empty store, which must happen before setKeyEntry.
    ks.load(null, password)
    ks.setKeyEntry(
      KEY_ALIAS,
      keyPair.private,
      password,
      arrayOf(cert),
    )
    // This overwrites any existing file, replacing the previous identity and its fingerprint.
    FileOutputStream(p12File).use { fos ->
      ks.store(fos, password)
    }
    CategoryLogger.info(AppLogger.security, "Generated new ECDSA P-256 identity (PKCS12)")
    return ks
  }

  // ─── Fingerprint ────────────────────────────────────────────────────────────

  /** SHA-256 fingerprint as hex with colon separators. */
  val fingerprint: String
    get() =
      cachedFingerprint ?: run {
        val ks = getOrCreateKeyStore()
        val cert = ks.getCertificate(KEY_ALIAS) as X509Certificate
        // The cache is filled on the first read and reused until migration resets it.
        computeFingerprint(cert).also { cachedFingerprint = it }
      }

  fun computeFingerprint(cert: X509Certificate): String {
    val md = MessageDigest.getInstance("SHA-256")
    val digest = md.digest(cert.encoded)
    // A SHA-256 digest is 32 bytes, giving 32 uppercase hex pairs joined by colons, 95 characters
    // in all.
    return digest.joinToString(":") { "%02X".format(it) }
  }

  // ─── KeyStore ───────────────────────────────────────────────────────────────

  private fun getOrCreatePassword(): CharArray {
    val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    var pwd = prefs.getString(PREFS_KEY_PASSWORD, null)
    if (pwd == null) {
      // 24 random bytes encode to exactly 32 URL-safe Base64 characters with no padding.
      val bytes = ByteArray(24)
      SecureRandom().nextBytes(bytes)
      pwd = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
      // apply writes asynchronously, but the value is returned from memory at once, so the caller
      // already has the new password.
      prefs.edit().putString(PREFS_KEY_PASSWORD, pwd).apply()
    }
    return pwd.toCharArray()
  }

  /**
   * Clean up legacy keys from pre-ECDSA migrations.
   * Deletes old RSA PKCS12 file and AndroidKeyStore entries
   * so the new ECDSA P-256 identity starts fresh.
   */
  private fun migrateLegacyKeys() {
    // This runs on every uncached getOrCreateKeyStore call. It is a no-op once no legacy file or
    // alias remains.
    var migrated = false

    // 1. Delete legacy RSA PKCS12 file
    val legacyP12 = File(context.filesDir, LEGACY_PKCS12_FILE)
    if (legacyP12.exists()) {
      legacyP12.delete()
      migrated = true
      CategoryLogger.info(AppLogger.security, "Deleted legacy RSA PKCS12 file")
    }

    // 2. Delete legacy AndroidKeyStore entries
    try {
      // These aliases live in AndroidKeyStore, a store separate from the PKCS12 file, even though
      // one alias string matches KEY_ALIAS.
      val ks = KeyStore.getInstance("AndroidKeyStore")
      ks.load(null)
      for (alias in listOf(LEGACY_ANDROID_KEYSTORE_ALIAS, LEGACY_ANDROID_KEYSTORE_ALIAS_OLD)) {
        if (ks.containsAlias(alias)) {
          ks.deleteEntry(alias)
          migrated = true
          CategoryLogger.info(AppLogger.security, "Deleted AndroidKeyStore entry: $alias")
        }
      }
    } catch (e: Exception) {
      // A failure here is logged and swallowed, so key loading continues.
      CategoryLogger.warn(AppLogger.security, "AndroidKeyStore cleanup failed: ${e.message}")
    }

    // Once any legacy item is removed, the current PKCS12 file and the caches are dropped too,
    // which forces a new identity below.
    if (migrated) {
      cachedKeyStore = null
      cachedFingerprint = null
      // Delete the PKCS12 file so a fresh ECDSA entry is generated
      File(context.filesDir, PKCS12_FILE).delete()
      CategoryLogger.info(AppLogger.security, "Legacy migration complete — new key will be generated")
    }
  }

  fun getOrCreateKeyStore(): KeyStore {
    // The migration and file check happen only until the first successful load or generation.
    cachedKeyStore?.let { return it }

    migrateLegacyKeys()

    val p12File = File(context.filesDir, PKCS12_FILE)
    val pwd = getOrCreatePassword()

    if (p12File.exists()) {
      try {
        val ks = KeyStore.getInstance("PKCS12")
        FileInputStream(p12File).use { fis ->
          ks.load(fis, pwd)
        }
        // A file that loads but lacks the alias, or holds a non-EC certificate, falls through to
        // regeneration.
        if (ks.containsAlias(KEY_ALIAS)) {
          val cert = ks.getCertificate(KEY_ALIAS) as? X509Certificate
          if (cert != null && cert.publicKey.algorithm == "EC") {
            CategoryLogger.debug(AppLogger.security, "Loaded existing ECDSA P-256 identity from PKCS12")
            cachedKeyStore = ks
            return ks
          }
        }
        CategoryLogger.warn(AppLogger.security, "PKCS12 exists but key invalid — regenerating")
      } catch (e: Exception) {
        // A wrong password or corrupt file also ends in regeneration, which silently replaces the
        // identity.
        CategoryLogger.warn(AppLogger.security, "Failed to load PKCS12, regenerating: ${e.message}")
      }
    }

    // This is reached when no file exists, the loaded entry is unusable, or loading threw.
    val ks = generateAndSaveKey(p12File, pwd)
    cachedKeyStore = ks
    return ks
  }
}
