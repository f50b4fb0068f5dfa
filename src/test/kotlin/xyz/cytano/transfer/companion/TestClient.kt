package xyz.cytano.transfer.companion

import org.json.JSONObject
import java.io.File
import java.net.Socket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.concurrent.CompletableFuture
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLEngine
import javax.net.ssl.TrustManager
import javax.net.ssl.X509ExtendedTrustManager

/**
 * A desktop client as the phone meets it: HTTPS on 127.0.0.1 with a self-signed EC certificate of
 * its own (made by the JDK's keytool), or with none when [name] is null.
 */
class TestClient(private val port: Int, name: String? = "mac") {
    /**
     * Upper-case hex bytes joined by colons, from fingerprintOf; empty when name is null.
     */
    val fingerprint: String
    private val http: HttpClient

    init {
        val keyStore = name?.let { keyStore(it) }
        // keytool made the store with a single entry, so the first alias names the generated
        // certificate.
        fingerprint = keyStore?.let { fingerprintOf(it.getCertificate(it.aliases().nextElement()) as X509Certificate) }.orEmpty()
        val keyManagers = keyStore?.let {
            KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(it, PASS) }.keyManagers
        }
        // When name is null, keyManagers is null and the client offers no certificate.
        val tls = SSLContext.getInstance("TLS").apply { init(keyManagers, arrayOf<TrustManager>(TrustAll), SecureRandom()) }
        http = HttpClient.newBuilder().sslContext(tls).version(HttpClient.Version.HTTP_1_1).build()
    }

    fun request(path: String, headers: Map<String, String> = emptyMap()): HttpRequest.Builder =
        HttpRequest.newBuilder(URI("https://127.0.0.1:$port$path")).apply { headers.forEach { (k, v) -> header(k, v) } }

    fun send(request: HttpRequest.Builder): HttpResponse<ByteArray> =
        http.send(request.build(), HttpResponse.BodyHandlers.ofByteArray())

    fun get(path: String, headers: Map<String, String> = emptyMap()) = send(request(path, headers).GET())

    fun post(path: String, json: String) =
        send(request(path, mapOf("Content-Type" to "application/json")).POST(HttpRequest.BodyPublishers.ofString(json)))

    /**
     * Runs the blocking post on the common fork-join pool, so a test can act on the phone while
     * the server holds the request open.
     */
    fun postAsync(path: String, json: String): CompletableFuture<HttpResponse<ByteArray>> = CompletableFuture.supplyAsync { post(path, json) }

    /**
     * extra is pasted before the closing brace, so it must start with a comma, as in
     * ,"deviceId":"...".
     */
    fun deviceJson(extra: String = "") =
        """{"fingerprint":"$fingerprint","alias":"MacBook","deviceModel":"Mac14,2","platform":"macOS"$extra}"""

    companion object {
        private val PASS = "changeit".toCharArray()
        /**
         * Cached for the life of the JVM; keyStore is synchronized because HashMap is not, so
         * keytool runs once per name.
         */
        private val stores = HashMap<String, KeyStore>()

        @Synchronized
        private fun keyStore(name: String): KeyStore = stores.getOrPut(name) {
            // Deleting the new temp file leaves a unique free path at which keytool creates the
            // store.
            val file = File.createTempFile(name, ".p12").apply { delete(); deleteOnExit() }
            // Uses the keytool of the JDK that runs the tests.
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val p = ProcessBuilder(
                keytool, "-genkeypair", "-alias", name, "-keyalg", "EC", "-groupname", "secp256r1",
                "-dname", "CN=$name", "-validity", "2", "-storetype", "PKCS12", "-keystore", file.path,
                "-storepass", String(PASS), "-keypass", String(PASS),
            ).redirectErrorStream(true).start()
            // The merged output is read to the end before waitFor, so a full pipe cannot stall
            // keytool, and it is shown if the run fails.
            val out = p.inputStream.bufferedReader().readText()
            check(p.waitFor() == 0) { "keytool failed: $out" }
            KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, PASS) } }
        }

        /**
         * SHA-256 over the DER-encoded certificate, 32 bytes written as AB:CD:... pairs.
         */
        fun fingerprintOf(cert: X509Certificate): String =
            MessageDigest.getInstance("SHA-256").digest(cert.encoded).joinToString(":") { "%02X".format(it) }

        /**
         * Lower-case hex with no separators, 64 characters for 32 bytes, the form the upload tests
         * send and expect.
         */
        fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}

/**
 * Decodes the body as UTF-8 and parses it as one JSON object; a body that is not JSON throws
 * JSONException.
 */
fun HttpResponse<ByteArray>.json() = JSONObject(String(body()))

fun HttpResponse<ByteArray>.text() = String(body())

/** Trusts the phone's self-signed certificate, as the paired desktop pins it instead. */
private object TrustAll : X509ExtendedTrustManager() {
    // Every check returns without throwing, so any chain passes; the socket and engine overloads
    // are overridden as well.
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) {}
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, socket: Socket?) {}
    override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) {}
    override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?, engine: SSLEngine?) {}
    override fun getAcceptedIssuers(): Array<X509Certificate> = emptyArray()
}
