/*
 * Runs an HTTPS server on the device with a route table for pairing, directory listing, file
 * operations, uploads, downloads, thumbnails and logs. start() builds an embedded Jetty engine
 * whose TLS connector asks for a client certificate but does not require one. A Plugins-phase
 * interceptor records each caller's identity, and requireMutualTLS later checks it against the
 * trust store. Every call then passes a Call-phase interceptor (activity ping and a 1 MiB body
 * cap) before routing, and path-taking code goes through requireAllowedPath. Shared state such as
 * pending approvals, sessions, the transfer count and download progress lives in fields that the
 * UI reads or receives through onEvent, and stop() resets all of it.
 */
package xyz.cytano.transfer.companion.server

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.ThumbnailUtils
import android.os.Build
import android.os.CancellationSignal
import android.os.Environment
import android.util.Size
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.Application
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.application.ApplicationCallPipeline
import io.ktor.server.application.install
import io.ktor.server.engine.ApplicationEngine
import io.ktor.server.engine.applicationEngineEnvironment
import io.ktor.server.engine.embeddedServer
import io.ktor.server.jetty.Jetty
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.plugins.partialcontent.PartialContent
import io.ktor.server.request.uri
import io.ktor.server.response.respond
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.routing
import io.ktor.server.servlet.ServletApplicationRequest
import io.ktor.util.AttributeKey
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import java.security.SignatureException
import java.security.cert.CertificateException
import java.security.cert.X509Certificate
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.TrustManager
import javax.net.ssl.X509TrustManager
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.eclipse.jetty.server.HttpConfiguration
import org.eclipse.jetty.server.HttpConnectionFactory
import org.eclipse.jetty.server.SecureRequestCustomizer
import org.eclipse.jetty.server.ServerConnector
import org.eclipse.jetty.server.SslConnectionFactory
import org.eclipse.jetty.util.ssl.SslContextFactory
import org.eclipse.jetty.util.thread.QueuedThreadPool
import xyz.cytano.transfer.companion.model.DeviceInfo
import xyz.cytano.transfer.companion.model.ErrorResponse
import xyz.cytano.transfer.companion.model.FileEntry
import xyz.cytano.transfer.companion.model.FileListResponse
import xyz.cytano.transfer.companion.model.FileUploadRequest
import xyz.cytano.transfer.companion.security.CertificateManager
import xyz.cytano.transfer.companion.security.PinManager
import xyz.cytano.transfer.companion.security.TrustStore
import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.CategoryLogger

/**
 * Owns at most one engine at a time: server is null while stopped. All notifications to the UI go
 * through onEvent, onActivity or onTransferCountChanged. The port parameter is only the first
 * candidate, and the port that actually bound ends up in actualPort.
 */
class FileServer(
    val context: Context,
    private val port: Int = DEFAULT_PORT,
    val certificateManager: CertificateManager,
    val trustStore: TrustStore,
    val pinManager: PinManager,
    private val deviceAlias: String = Build.MODEL,
    val onEvent: (ServerEvent) -> Unit = { },
    private val onActivity: () -> Unit = {}
) {
    // Time of the last [dumpStalledThreads] dump, used to throttle it to once per 30 s.
    @Volatile
    private var lastStallDumpMs: Long = 0L

    // Notifications delivered through onEvent; the methods shown here emit Started, Error, Stopped
    // and PairApprovalDismissed themselves.
    sealed class ServerEvent {
        /** Server bound and ready on [port]. */
        data class Started(val port: Int) : ServerEvent()

        /** Server fully stopped (normal teardown). */
        data object Stopped : ServerEvent()

        /** Fatal server error; [message] describes it. */
        data class Error(val message: String) : ServerEvent()

        /** Inbound pair request — own side prompts the user with [pin]. */
        data class PairRequested(val alias: String, val fingerprint: String, val pin: String) : ServerEvent()

        /** User-pairing approval started. UI should prompt the user. */
        data class PairApprovalRequested(val alias: String, val deviceModel: String) : ServerEvent()

        /** Pairing completed with [alias]. */
        data class PairCompleted(val alias: String) : ServerEvent()

        /** Pairing failed for [reason]. */
        data class PairFailed(val reason: String) : ServerEvent()

        /** Pairing was cancelled. */
        data object PairCancelled : ServerEvent()

        /** Pairing approval prompt was dismissed (emitted by [rejectPairing]). */
        data object PairApprovalDismissed : ServerEvent()

        /** Inbound transfer session requested for [fileCount] files. */
        data class TransferRequested(val sessionId: String, val fileCount: Int) : ServerEvent()

        /** A file was served to a peer. */
        data class FileSent(val fileName: String) : ServerEvent()

        /** One file in an inbound transfer landed on disk. */
        data class FileReceived(val fileName: String, val size: Long) : ServerEvent()

        /** Progress tick for [fileName]; [sending] tells the direction. */
        data class FileProgress(
            val fileName: String,
            val bytesDone: Long,
            val bytesTotal: Long,
            val sending: Boolean,
        ) : ServerEvent()

        /**
         * Aggregate progress for a multi-file download session:
         *
         *  - [bytesServed]/[totalBytes]: batch-cumulative.
         *  - [fileIndex]/[fileCount]: 1-based index of the current file.
         *  - [fileName]: name of the file currently being served.
         *  - [fileBytesServed]/[fileBytesTotal]: progress within the current file.
         */
        data class SendBatchProgress(
            val fileName: String,
            val bytesServed: Long,
            val totalBytes: Long,
            val fileIndex: Int,
            val fileCount: Int,
            val fileBytesServed: Long,
            val fileBytesTotal: Long,
        ) : ServerEvent()
        /**
         * Inbound send request from [alias] for [fileCount] files. UI prompts
         * the user to confirm; the answer goes back via [respondToSendRequest].
         */
        data class SendRequested(val sessionId: String, val alias: String, val fileCount: Int) : ServerEvent()
        /** Inbound batch of [fileCount] files, [totalBytes] bytes, started. */
        data class ReceiveBatchStarted(val fileCount: Int, val totalBytes: Long) : ServerEvent()
        /** Inbound batch ended; [completed] is false if it was interrupted. */
        data class ReceiveBatchEnded(val completed: Boolean) : ServerEvent()
        /** Outgoing batch of [fileCount] files, [totalBytes] bytes, started. */
        data class SendBatchStarted(val fileCount: Int, val totalBytes: Long) : ServerEvent()
        /** Outgoing batch ended; [completed] is false if it was interrupted. */
        data class SendBatchEnded(val completed: Boolean) : ServerEvent()

        /** Paired device removed from trust store. */
        data class DeviceUnpaired(val fingerprint: String) : ServerEvent()
    }

    // ========== Server Lifecycle ==========
    private var server: ApplicationEngine? = null
    // Set while a pairing waits for the user. It is @Volatile so a UI thread calling
    // approvePairing or rejectPairing sees the deferred a request coroutine stored. Completing it
    // resumes whoever awaits it with the user's answer.
    @Volatile
    var pendingApproval: CompletableDeferred<Boolean>? = null

    fun approvePairing() {
        // A null here means no pairing is waiting, so a late tap does nothing; complete is also a
        // no-op on a deferred that is already completed.
        pendingApproval?.complete(true)
        // Clearing it makes a second approve or reject find nothing to complete.
        pendingApproval = null
    }

    fun rejectPairing() {
        // Completing with false resumes the waiting pairing as declined.
        pendingApproval?.complete(false)
        pendingApproval = null
        // Emitted even when nothing was pending, so the UI can always close its prompt.
        onEvent(ServerEvent.PairApprovalDismissed)
    }

    // True from a successful start() until stop(). A failed start leaves it false, because server
    // is assigned only after the engine's start returns.
    val isRunning: Boolean get() = server != null

    // ========== Transfer Sessions ==========
    data class TransferSession(
        val sessionId: String,
        val files: Map<String, FileUploadRequest>,
        val tokens: Map<String, String>,
        val receivedFiles: MutableList<String> = mutableListOf()
    )

    // Keyed by sessionId; a ConcurrentHashMap because concurrent request handlers read and write
    // it. stop() clears it.
    val activeSessions = ConcurrentHashMap<String, TransferSession>()

    /**
     * Pending inbound send request; [accepted] stays null until the user
     * answers via [respondToSendRequest].
     */
    data class PendingSendRequest(
        val sessionId: String,
        val files: Map<String, FileUploadRequest>,
        val senderFingerprint: String,
        var accepted: Boolean? = null,
    )

    // Send requests awaiting the user's answer, keyed by sessionId; cleared by stop().
    val pendingSendRequests = ConcurrentHashMap<String, PendingSendRequest>()

    fun respondToSendRequest(sessionId: String, accept: Boolean) {
        /**
         * Unknown or already removed session ids are ignored. The answer is stored in a plain var
         * on the map entry, so only code holding that same instance sees it.
         */
        pendingSendRequests[sessionId]?.accepted = accept
    }

    /**
     * Number of transfers in progress; every change is reported through
     * [onTransferCountChanged].
     */
    private val _activeTransferCount = AtomicInteger(0)
    // Read-only view for the UI; the counter changes only through transferStarted, transferEnded
    // and stop().
    val activeTransferCount: Int get() = _activeTransferCount.get()

    fun transferStarted() {
        // incrementAndGet returns the new value, so the callback receives the count with this
        // transfer included, e.g. 0 becomes 1.
        val n = _activeTransferCount.incrementAndGet()
        onTransferCountChanged?.invoke(n)
    }

    fun transferEnded() {
        // The value passed to listeners is clamped at 0 after the decrement.
        val n = _activeTransferCount.decrementAndGet().coerceAtLeast(0)
        onTransferCountChanged?.invoke(n)
    }

    // Assigned by the UI. Null means nobody listens, which is why every call site uses ?.invoke.
    // It runs synchronously on whichever thread changed the count.
    var onTransferCountChanged: ((Int) -> Unit)? = null

    // SupervisorJob keeps one failing probe from cancelling the scope or the other probes.
    // Dispatchers.Default keeps thread dumps off the callers' threads. stop() cancels the children
    // but not the scope, so probes can still be launched after a restart.
    private val diagnosticScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    /**
     * Mutexes guarding concurrent access to partial (`.part`) upload files.
     */
    val partFileLocks =
        ConcurrentHashMap<String, kotlinx.coroutines.sync.Mutex>()

    /**
     * Progress tracker for a multi-file download session.
     */
    class DownloadSession(val fileCount: Int, val totalBytes: Long) {
        // Cumulative bytes for the whole batch; atomic so concurrent requests can add to it
        // without locking.
        val bytesServed = AtomicLong(0)
        // Starts at 0, so the first noteFile call yields 1.
        private var index: Int = 0
        // Path from the previous noteFile call; null before the first call, so any first path
        // counts as new.
        private var lastPath: String? = null

        /**
         * Returns the 1-based index of the file being served; it advances only
         * when [path] differs from the path of the previous call.
         */
        @Synchronized
        fun noteFile(path: String): Int {
            // Only a change of path advances the index, so repeated requests for one file keep the
            // same index. The sequence a, a, b, a gives 1, 1, 2, 3, because returning to an
            // earlier file counts as a new one.
            if (path != lastPath) {
                index++
                lastPath = path
            }
            return index
        }
    }
    // Null when no multi-file download is tracked; AtomicReference so setting and clearing it from
    // different requests happens atomically.
    val downloadSession = AtomicReference<DownloadSession?>(null)

    // Holds the constructor port until start() succeeds, then the candidate that bound.
    var actualPort: Int = port
        private set

    // ========== Allowed Directories ==========
    private val allowedRoots: List<String> by lazy {
        // Canonical paths resolve symlinks and '..', so they can be compared directly with the
        // canonical request paths in isPathAllowed. lazy defers the Environment calls until the
        // first check.
        listOf(
            Environment.getExternalStorageDirectory(),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC),
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES),
        ).map { it.canonicalPath }
    }

    private fun configureRoutes(application: io.ktor.server.application.Application) {
        // Runs for every call in the Call phase, before routing, so finish() here keeps the route
        // handler from running.
        application.intercept(io.ktor.server.application.ApplicationCallPipeline.Call) {
            // Only API URIs count as activity. onActivity runs before the size check, so calls
            // rejected below still count.
            if (call.request.uri.startsWith("/api/")) {
                onActivity()
            }
            // Only URIs ending in /upload are exempt from the cap. Every other URI is limited,
            // including prepare-upload, which ends in -upload.
            if (!call.request.uri.endsWith("/upload")) {
                val contentLength = call.request.headers["Content-Length"]?.toLongOrNull()
                // A declared length of 2,000,000 bytes exceeds 1_048_576 (1 MiB) and gets 413. The
                // decision uses the header alone; the body is not read.
                if (contentLength != null && contentLength > 1_048_576) {
                    val error = ErrorResponse("payload_too_large", "Request body exceeds 1MB limit")
                    call.respond(HttpStatusCode.PayloadTooLarge, error)
                    // finish() ends the pipeline for this call after the error is sent, so no
                    // handler writes a second response.
                    finish()
                }
            }
        }
        // Maps each v2 endpoint to its handler. GET serves reads such as info, listing,
        // thumbnails, logs and downloads; POST serves the calls that change state or carry a JSON
        // body.
        application.routing {
            get("/api/v2/info") { handleDeviceInfo(this) }
            post("/api/v2/pair-request") { handlePairRequest(this) }
            post("/api/v2/pair-confirm") { pairConfirmRoute(this) }
            post("/api/v2/pair-cancel") { pairCancelRoute(this) }
            post("/api/v2/unpair") { unpairDevice(this@FileServer) }
            get("/api/v2/files") { listFiles(this@FileServer) }
            post("/api/v2/mkdir") { mkdirRoute(this@FileServer) }
            post("/api/v2/check-files") { checkFiles(this@FileServer) }
            post("/api/v2/rename") { handleRename(call) }
            post("/api/v2/delete") { handleDeleteFile(this) }
            post("/api/v2/prepare-upload") { handlePrepareUpload(this) }
            post("/api/v2/upload") { handleUpload(this) }
            get("/api/v2/thumbnail") { respondThumbnail(this) }
            get("/api/v2/logs") { exportLogs(this) }
            post("/api/v2/download-session") { downloadSessionStart(this) }
            post("/api/v2/download-session/end") { downloadSessionEnd(this) }
            post("/api/v2/upload-session") { uploadSessionStart(this) }
            post("/api/v2/upload-session/end") { handleBatchSessionEnd(this@FileServer, this) }
            get("/api/v2/download/{filePath...}") { handleDownload(this@FileServer, this) }
            post("/api/v2/send-request") { handleSendRequest(this) }
            post("/api/v2/cancel") { handleCancel(this@FileServer) }
        }
    }

    // ========== Lifecycle ==========
    // Device Info
    val deviceInfo: DeviceInfo get() {
        // Built fresh on every call. The fingerprint is whatever certificateManager.getFingerprint
        // returns at that moment, and platform joins the manufacturer and model with a space.
        return DeviceInfo(
            alias = deviceAlias,
            platform = Build.MANUFACTURER + " " + Build.MODEL,
            version = "2.0",
            appVersion = "1.0.4-baed6d1-direct",
            deviceModel = Build.MODEL,
            minClientVersion = MIN_CLIENT_VERSION,
            fingerprint = certificateManager.fingerprint,
            port = actualPort,
            protocol = "https",
            features = listOf("usb", "wifi", "resume"),
        )
    }

    // Stores the fingerprint of the TLS client certificate, if the caller presented one, for
    // extractClientFingerprint; runs in the Plugins phase, where call.request is Jetty's servlet
    // request.
    private fun captureClientFingerprint(call: ApplicationCall) {
        val servletRequest = (call.request as? ServletApplicationRequest)?.servletRequest ?: return
        @Suppress("UNCHECKED_CAST")
        val chain = servletRequest.getAttribute("javax.servlet.request.X509Certificate") as? Array<X509Certificate>
        val cert = chain?.firstOrNull() ?: return
        call.attributes.put(clientFingerprintKey, certificateManager.computeFingerprint(cert))
    }

    // Client fingerprint extraction from mTLS certificate.
    fun extractClientFingerprint(call: ApplicationCall): String? =
        call.attributes.getOrNull(clientFingerprintKey)

    // Only exceptions raised before the port loop, by the certificateManager calls, reach the
    // caller. Failures inside the loop are caught and end in an Error event instead.
    @Throws(
        IOException::class,
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        KeyStoreException::class,
        NoSuchAlgorithmException::class,
        SignatureException::class,
        CertificateException::class,
    )
    fun start() {
        // A second start while running only logs a warning; it neither restarts the engine nor
        // emits Started.
        if (server != null) {
            CategoryLogger.warn(AppLogger.server, "Server already running")
            return
        }

        // The keystore, alias and password are fetched once and reused for every port attempt.
        val keyStore = certificateManager.getOrCreateKeyStore()
        val alias = certificateManager.keyAlias
        val password = certificateManager.keyStorePassword

        CategoryLogger.info(AppLogger.server, "KeyStore loaded, alias=$alias")
        // The candidates are port, then port+1 through port+10, then 0, which asks the OS for any
        // free port. With port 8000 that is 8000 to 8010 and finally 0: twelve attempts.
        val portsToTry = listOf(port) + (1..10).map { port + it } + listOf(0)

        for (tryPort in portsToTry) {
            // Any exception from building or starting the engine moves on to the next candidate,
            // not only a bind conflict.
            try {
                // Each attempt builds a fresh environment; nothing from a failed attempt is
                // reused.
                val env = applicationEngineEnvironment {
                    module {
                        install(ContentNegotiation) {
                            // prettyPrint affects responses only. ignoreUnknownKeys lets request
                            // bodies carry fields the models lack, and encodeDefaults writes
                            // fields that hold their default values.
                            json(Json {
                                prettyPrint = true
                                ignoreUnknownKeys = true
                                encodeDefaults = true
                            })
                        }
                        // Lets file responses honour Range headers with 206 replies; the range
                        // accounting helpers below parse the same header form.
                        install(PartialContent)
                        // The Plugins phase runs before Call, so the client identity is captured
                        // before the Call-phase interceptor and any route handler read it through
                        // extractClientFingerprint.
                        intercept(ApplicationCallPipeline.Plugins) {
                            captureClientFingerprint(call)
                        }
                        configureRoutes(this)
                    }
                }
                // Converted once here and turned back into a char array inside configureServer,
                // which Jetty invokes while the engine is built.
                val passwordStr = String(password)
                CategoryLogger.info(AppLogger.server, "Creating Jetty server on port $tryPort...")
                server = embeddedServer(Jetty, env) {
                    configureServer = {
                        (threadPool as? QueuedThreadPool)?.apply {
                            // The Jetty pool keeps at least 4 threads, grows to at most 16, and
                            // holds 2 reserved.
                            minThreads = 4
                            maxThreads = 16
                            reservedThreads = 2
                        }
                        val keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                        keyManagerFactory.init(keyStore, passwordStr.toCharArray())
                        // Accepts any client certificate; each request's fingerprint is
                        // checked against the trust store in requireMutualTLS.
                        val permissiveTm = object : X509TrustManager {
                            // Empty checks: any client chain, or none, passes the handshake. Trust
                            // is decided later, per request, by fingerprint lookup in the trust
                            // store.
                            override fun checkClientTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                            override fun checkServerTrusted(chain: Array<out X509Certificate>?, authType: String?) {}
                            // An empty issuer list names no certificate authorities in the
                            // certificate request, so clients may present a self-signed
                            // certificate.
                            override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()
                        }
                        val trustManagers = arrayOf<TrustManager>(permissiveTm)
                        val sslContext = SSLContext.getInstance("TLS")
                        sslContext.init(keyManagerFactory.keyManagers, trustManagers, null)
                        val sslContextFactory = SslContextFactory.Server()
                        sslContextFactory.sslContext = sslContext
                        sslContextFactory.wantClientAuth = true
                        val httpConfig = HttpConfiguration()
                        httpConfig.addCustomizer(SecureRequestCustomizer())
                        val httpFactory = HttpConnectionFactory(httpConfig)
                        val sslFactory = SslConnectionFactory(sslContextFactory, httpFactory.protocol)
                        val connector = ServerConnector(this, sslFactory, httpFactory)
                        connector.host = "0.0.0.0"
                        connector.port = tryPort
                        connector.idleTimeout = 30_000L
                        addConnector(connector)
                        CategoryLogger.info(AppLogger.server, "mTLS connector added: port=$tryPort, wantClientAuth=true")
                    }
                }.start(wait = false)
                // Reached only when the engine started; the return below skips the remaining
                // candidates.
                CategoryLogger.info(AppLogger.server, "Jetty server start() returned")
                // Set before Started is emitted, so listeners reading actualPort see the new
                // value.
                actualPort = tryPort
                CategoryLogger.info(AppLogger.server, "Server started — HTTPS:$actualPort")
                onEvent(ServerEvent.Started(actualPort))
                return
            } catch (e: Exception) {
                // Only a failure on the last candidate, 0, ends the loop: an Error event is
                // emitted and start returns normally without throwing.
                if (tryPort == 0) {
                    AppLogger.server.errorWithStack(e, "Failed to start server on any port")
                    onEvent(ServerEvent.Error("Failed to start: ${e.message}"))
                    return
                }
                // Failures on earlier candidates are only logged as warnings before the loop
                // continues.
                CategoryLogger.warn(AppLogger.server, "Port $tryPort in use, trying next...")
            }
        }
    }

    fun stop() {
        // Resolves any waiting pairing as rejected before teardown, so the coroutine awaiting it
        // resumes instead of waiting on a server that is gone.
        pendingApproval?.complete(false)
        pendingApproval = null
        // Gives in-flight requests up to 1 s of grace and forces shutdown after 2 s, blocking the
        // caller meanwhile.
        server?.stop(1000, 2000)
        server = null
        // Cleared after the engine has stopped, so a restart begins with no sessions, pending
        // requests or part-file locks.
        activeSessions.clear()
        pendingSendRequests.clear()
        partFileLocks.clear()
        // Forced to 0 rather than decremented, whatever starts and ends were unmatched, and the
        // listener is told.
        _activeTransferCount.set(0)
        onTransferCountChanged?.invoke(0)
        // Cancel the diagnostic scope's children so no probe coroutine outlives
        // the server.
        diagnosticScope.coroutineContext[Job]?.children?.forEach { it.cancel() }
        CategoryLogger.info(AppLogger.server, "Server stopped")
        // Emitted last, after all state is reset, so listeners see an idle server.
        onEvent(ServerEvent.Stopped)
    }

    // ========== Path Validation ==========
    fun isPathAllowed(path: String): Boolean {
        // Canonicalizing resolves '..' and symlinks first. With a root R, the path
        // R/Download/../../x resolves to a location above R and is rejected. Relative paths
        // resolve against the process working directory.
        val canonical = File(path).canonicalPath
        // A plain string-prefix test against each canonical root; one matching root is enough.
        return allowedRoots.any { canonical.startsWith(it) }
    }

    /**
     * Reject any request whose [path] resolves outside [allowedRoots].
     * Responds 403 and returns false on rejection so callers can early-return.
     */
    suspend fun requireAllowedPath(call: ApplicationCall, path: String): Boolean = with(call) {
        // A rejected path is logged under the security category and gets 403 with error code
        // forbidden. The caller must return without responding again.
        if (!isPathAllowed(path)) {
            CategoryLogger.warn(AppLogger.security, "Path traversal blocked: $path")
            val error = ErrorResponse("forbidden", "Path outside allowed directories")
            respond(HttpStatusCode.Forbidden, error)
            return false
        }
        return true
    }

    // Gate for paired-only endpoints. It returns true only when the call carries a client
    // fingerprint the trust store knows; otherwise it sends the error response itself.
    suspend fun requireMutualTLS(call: ApplicationCall): Boolean = with(call) {
        val fingerprint = extractClientFingerprint(this)
        // A missing certificate is possible because the connector only wants client auth; such
        // calls get 401.
        if (fingerprint == null) {
            CategoryLogger.warn(AppLogger.security, "No client certificate presented: ${request.uri}")
            val error = ErrorResponse("unauthorized", "Client certificate required (mTLS)")
            respond(HttpStatusCode.Unauthorized, error)
            return false
        }
        // A certificate that is present but not paired gets 403 with not_paired, telling the
        // client to pair first.
        if (!trustStore.isTrusted(fingerprint)) {
            // Only the first 20 characters of the fingerprint go to the log.
            CategoryLogger.warn(AppLogger.security, "Untrusted client cert: ${fingerprint.take(20)}... on ${request.uri}")
            val error = ErrorResponse("not_paired", "Device is not paired. Initiate pairing first.")
            respond(HttpStatusCode.Forbidden, error)
            return false
        }

        // Each accepted call refreshes the device's last-seen time.
        trustStore.updateLastSeen(fingerprint)
        return true
    }

    // ========== File List ==========
    /**
     * Responds with a JSON listing of the files and subdirectories in [path],
     * directories first, then by name. 404 if [path] isn't an existing directory.
     */
    suspend fun respondFileList(call: ApplicationCall, path: String): Unit = with(call) {
        val dir = File(path)
        // A path naming a plain file also gets 404, since isDirectory is false.
        if (!dir.exists() || !dir.isDirectory) {
            val error = ErrorResponse("not_found", "Directory not found: $path")
            respond(HttpStatusCode.NotFound, error)
            return
        }

        // listFiles returns null when the directory can't be read, which falls through to an empty
        // list and a 200 response. compareBy orders false before true, so !isDirectory puts
        // directories first; names then compare case-insensitively. Directories report size 0.
        val entries = dir.listFiles()?.map { file ->
            FileEntry(
                name = file.name,
                path = file.absolutePath,
                size = if (file.isFile) file.length() else 0L,
                mimeType = guessMimeType(file.name),
                lastModified = file.lastModified(),
                isDirectory = file.isDirectory
            )
        }?.sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() })) ?: emptyList()

        // path echoes the request value, while each entry carries an absolute path.
        respond(FileListResponse(path = path, entries = entries))
    }

    // ========== Range Accounting ==========
    /**
     * Number of bytes a `bytes=start-end` [rangeHeader] covers, clamped to
     * [fileLength]; the whole file when there is no usable range.
     */
    fun servedBytesForRange(rangeHeader: String?, fileLength: Long): Long {
        // Only 'bytes=start-end' or 'bytes=start-' forms count. A suffix range such as bytes=-500
        // has no start digits, does not match, and counts as the whole file.
        if (rangeHeader != null) {
            // find takes the first match, so a multi-range header counts only its first range.
            val match = Regex("bytes=(\\d+)-(\\d*)").find(rangeHeader)
            if (match != null) {
                val start = match.groupValues[1].toLongOrNull()
                // Start digits too long for a Long give null and fall through to the whole-file
                // result.
                if (start != null) {
                    val endText = match.groupValues[2]
                    // An open end means through the last byte: bytes=900- on a 1000-byte file
                    // gives end 999 and 100 bytes.
                    val end = endText.takeIf { it.isNotEmpty() }?.toLongOrNull() ?: (fileLength - 1)
                    // The range is inclusive, hence +1: bytes=100-199 gives 100. bytes=0-5000 on a
                    // 1000-byte file gives 5001, clamped to 1000. A start past the end, such as
                    // bytes=500-100, gives -399, clamped to 0.
                    return (end - start + 1).coerceIn(0L, fileLength)
                }
            }
        }
        return fileLength
    }

    /**
     * Exclusive end offset of a `bytes=start-end` [rangeHeader], clamped to
     * [fileLength]; [fileLength] when there is no usable range.
     */
    fun servedEndForRange(rangeHeader: String?, fileLength: Long): Long {
        // Uses the same pattern as servedBytesForRange but never reads the start, so bytes=100-199
        // yields 200 and bytes=100- yields fileLength.
        if (rangeHeader != null) {
            val match = Regex("bytes=(\\d+)-(\\d*)").find(rangeHeader)
            if (match != null) {
                val endText = match.groupValues[2]
                val end = endText.takeIf { it.isNotEmpty() }?.toLongOrNull() ?: (fileLength - 1)
                // end + 1 turns the inclusive last byte into an exclusive offset; bytes=0-5000 on
                // a 1000-byte file clamps 5001 to 1000.
                return (end + 1).coerceIn(0L, fileLength)
            }
        }
        return fileLength
    }

    // ========== Thumbnail ==========
    /**
     * Generate a thumbnail for [file] fitting within [size]×[size] pixels. Supports:
     * - Image types (jpg, jpeg, png, gif, webp, heic, heif): sampled BitmapFactory decode + scale
     * - Video types (mp4, mkv, avi, mov): [ThumbnailUtils.createVideoThumbnail]
     *
     * Returns JPEG bytes or null on failure (unsupported type, undecodable file).
     */
    fun generateThumbnail(file: File, size: Int): ByteArray? {
        // The type comes from the extension alone, via guessMimeType. Audio, documents and unknown
        // types return null without opening the file.
        val mimeType = guessMimeType(file.name)
        val bitmap: Bitmap? = when {
            mimeType.startsWith("image/") -> generateImageThumbnail(file, size)
            mimeType.startsWith("video/") -> generateVideoThumbnail(file, size)
            else -> null
        }
        if (bitmap == null) return null
        // JPEG at quality 75. The bitmap is recycled right after compress, so it must not be used
        // afterwards.
        return ByteArrayOutputStream().use { baos ->
            bitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos)
            bitmap.recycle()
            baos.toByteArray()
        }
    }

    /** Sampled-decode + scale for raster images. */
    private fun generateImageThumbnail(file: File, size: Int): Bitmap? {
        return try {
            // inSampleSize = smallest power of 2 that brings the longer side to at
            // most 2× target, avoiding decoding a full 4K photo for a small preview.
            val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            // With inJustDecodeBounds the call fills only outWidth and outHeight in options and
            // allocates no pixels.
            BitmapFactory.decodeFile(file.absolutePath, options)
            val srcW = options.outWidth
            val srcH = options.outHeight
            // If the header can't be read, both sizes are -1. The loop below then does not run,
            // and the full decode returns null.
            val longer = maxOf(srcW, srcH)
            var sample = 1
            // Example: a longer side of 4000 and size 256 give a bound of 512. 4000, 2000 and 1000
            // exceed it, 500 does not, so sample ends at 8.
            while (longer / sample > size * 2) sample *= 2

            val decodeOpts = BitmapFactory.Options().apply { inSampleSize = sample }
            // A null decode ends the method with null.
            val decoded = BitmapFactory.decodeFile(file.absolutePath, decodeOpts) ?: return null

            // Scale to fit size×size while preserving aspect ratio.
            val scale = size.toFloat() / maxOf(decoded.width, decoded.height)
            // Continuing the example, a 4000×3000 photo decodes near 500×375, and scale 256/500 =
            // 0.512 gives 256×192. Images smaller than size are scaled up. coerceAtLeast(1) keeps
            // a very thin image from getting a zero dimension.
            val w = (decoded.width * scale).toInt().coerceAtLeast(1)
            val h = (decoded.height * scale).toInt().coerceAtLeast(1)
            Bitmap.createScaledBitmap(decoded, w, h, true).also {
                // createScaledBitmap can return the source bitmap itself when the size already
                // matches; recycling it then would destroy the result.
                if (it !== decoded) decoded.recycle()
            }
        } catch (e: Exception) {
            // Exceptions are logged and mapped to null, so generateThumbnail reports them the same
            // way as an undecodable file.
            CategoryLogger.warn(AppLogger.server, "Image thumbnail failed: ${file.name}: ${e.message}")
            null
        }
    }

    /** Video frame grab via [ThumbnailUtils.createVideoThumbnail]: the File/Size
     * overload on API 29+, the path-based MINI_KIND overload below that. */
    private fun generateVideoThumbnail(file: File, size: Int): Bitmap? {
        return try {
            // On API 29 and later the frame is fitted to size×size, and failures surface as
            // exceptions caught below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ThumbnailUtils.createVideoThumbnail(file, Size(size, size), CancellationSignal())
            } else {
                // The older overload takes no target size, so the bitmap comes back at MINI_KIND
                // dimensions; it may return null instead of throwing.
                @Suppress("DEPRECATION")
                ThumbnailUtils.createVideoThumbnail(
                    file.absolutePath,
                    android.provider.MediaStore.Video.Thumbnails.MINI_KIND,
                )
            }
        } catch (e: Exception) {
            CategoryLogger.warn(AppLogger.server, "Video thumbnail failed: ${file.name}: ${e.message}")
            null
        }
    }

    // ========== Helpers ==========
    private fun guessMimeType(fileName: String): String {
        // The empty default gives '' for names without a dot, which map to
        // application/octet-stream. Only the last extension counts, so archive.tar.gz yields gz;
        // lowercase lets PHOTO.JPG match.
        val ext = fileName.substringAfterLast('.', "").lowercase()
        // heic and heif both map to image/heic, and doc and docx both map to application/msword.
        return when (ext) {
            "jpg", "jpeg" -> "image/jpeg"
            "png" -> "image/png"
            "gif" -> "image/gif"
            "webp" -> "image/webp"
            "heic", "heif" -> "image/heic"
            "mp4" -> "video/mp4"
            "mkv" -> "video/x-matroska"
            "avi" -> "video/x-msvideo"
            "mov" -> "video/quicktime"
            "mp3" -> "audio/mpeg"
            "pdf" -> "application/pdf"
            "doc", "docx" -> "application/msword"
            "txt" -> "text/plain"
            "zip" -> "application/zip"
            else -> "application/octet-stream"
        }
    }

    /**
     * Logs every thread whose name, or the class name of any of its stack
     * frames, matches a transfer-related pattern (case-insensitive), with up
     * to 16 frames each, under a header carrying [label]. Throttled to one
     * dump per 30 s.
     */
    fun dumpStalledThreads(label: String) {
        // Uses wall-clock time: a call within 30_000 ms of the last dump returns without logging.
        // lastStallDumpMs starts at 0, so the first call always dumps.
        val nowMs = System.currentTimeMillis()
        if (nowMs - lastStallDumpMs < STALL_DUMP_COOLDOWN_MS) return
        lastStallDumpMs = nowMs

        // Compiled once per dump. CASE_INSENSITIVE with UNICODE_CASE lets names such as QTP or
        // Ktor match in any case.
        val p = Pattern.compile(
            "qtp|Dispatcher|Selector|conscrypt|NativeCrypto|ktor|eclipse\\.jetty|transfer369",
            Pattern.CASE_INSENSITIVE or Pattern.UNICODE_CASE,
        )
        val sb = StringBuilder()
        sb.append("STALL thread dump ($label):\n")
        // getAllStackTraces takes a snapshot of every live thread, so it can include threads that
        // exit before the loop ends.
        for ((t, stack) in Thread.getAllStackTraces()) {
            // A thread is kept if its name matches, or if any frame's class name matches, such as
            // an unnamed thread currently running Jetty code.
            if (!p.matcher(t.name).find() && !stack.any { p.matcher(it.className).find() }) continue
            sb.append("  \"${t.name}\" [${t.state}]\n")
            // Only the top 16 frames, the most recent calls, are logged for each thread.
            for (frame in stack.take(16)) {
                sb.append("      at $frame\n")
            }
        }
        // A single warn call carries the whole dump, keeping it together in the log.
        CategoryLogger.warn(AppLogger.server, sb.toString())
    }

    /**
     * Launches a stall probe for [label] in the diagnostic scope.
     */
    fun launchStallProbe(label: String): Job {
        // Runs on Dispatchers.Default so the dump never blocks the caller. The returned Job lets
        // the caller cancel it, and stop() cancels any probe still running.
        return diagnosticScope.launch {
            dumpStalledThreads(label)
        }
    }
}

const val DEFAULT_PORT = 53317

// Minimum client version accepted by this companion build.
const val MIN_CLIENT_VERSION = "0.2.0"

private const val TAG = "FileServer"

// Stall watchdog tuning.
private const val STALL_MS = 10_000L

// Cooldown between stall dumps.
private const val STALL_DUMP_COOLDOWN_MS = 30_000L

// Per-call attribute key for the client fingerprint.
private val clientFingerprintKey = AttributeKey<String>("clientFingerprint")
