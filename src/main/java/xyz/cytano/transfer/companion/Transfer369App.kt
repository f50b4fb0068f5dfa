/*
 * Keeps the process-wide security objects, the discovery service, the device alias and the single
 * FileServer, so they outlive any activity. onCreate builds them in order, and the alias is
 * resolved last because it reads the trust store. The FileServer is built lazily and relays its
 * events through the nullable callback fields, so listeners can be set or replaced without
 * rebuilding the server. After markServerRunning(false), the next getOrCreateFileServer call
 * builds a new server.
 */
package xyz.cytano.transfer.companion

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.Build
import android.provider.Settings
import unnamed.MulticastDiscovery
import xyz.cytano.transfer.companion.security.CertificateManager
import xyz.cytano.transfer.companion.security.PinManager
import xyz.cytano.transfer.companion.security.TrustStore
import xyz.cytano.transfer.companion.server.FileServer
import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.CategoryLogger

class Transfer369App : Application() {
    lateinit var trustStore: TrustStore
        private set
    lateinit var certificateManager: CertificateManager
        private set
    lateinit var multicastService: MulticastDiscovery
        private set
    lateinit var deviceAlias: String
        private set
    val pinManager = PinManager()
    var isServerRunning: Boolean = false
        private set
    var fileServer: FileServer? = null
        private set
    var actualPort: Int = 0

    /**
     * Each callback is read at the moment the event fires, so a callback assigned after the server
     * exists still receives events.
     */
    var onServerEvent: ((FileServer.ServerEvent) -> Unit)? = null
    var onServerActivity: (() -> Unit)? = null
    var onTransferCountChanged: ((Int) -> Unit)? = null

    @SuppressLint("HardwareIds")
    private fun resolveDeviceAlias(): String {
        val prefs = getSharedPreferences("transfer369_device", Context.MODE_PRIVATE)
        val saved = prefs.getString("alias", null)
        if (saved != null) return saved

        var alias = Build.MODEL
        val shouldAddSuffix = trustStore.getTrustedDevices().isEmpty()
        if (shouldAddSuffix) {
            val androidId = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: ""
            if (androidId.length >= 4) {
                alias = "$alias-${androidId.take(4).uppercase()}"
            }
        }
        prefs.edit().putString("alias", alias).apply()
        CategoryLogger.info(AppLogger.app, "Device alias resolved: $alias")
        return alias
    }

    fun getOrCreateFileServer(): FileServer {
        if (fileServer == null) {
            fileServer = FileServer(
                context = this,
                certificateManager = certificateManager,
                trustStore = trustStore,
                pinManager = pinManager,
                deviceAlias = deviceAlias,
                onEvent = { event -> onServerEvent?.invoke(event) },
                onActivity = { onServerActivity?.invoke() },
            ).also { server ->
                server.onTransferCountChanged = { count -> onTransferCountChanged?.invoke(count) }
            }
        }
        return fileServer!!
    }

    fun markServerRunning(running: Boolean) {
        isServerRunning = running
        // Dropping the server and port here means a restart creates a fresh FileServer instead of
        // reusing the stopped one.
        if (!running) {
            fileServer = null
            actualPort = 0
        }
    }

    override fun onCreate() {
        super.onCreate()
        certificateManager = CertificateManager(this)
        trustStore = TrustStore(this)
        multicastService = MulticastDiscovery(this)
        // This must run after trustStore is set, because resolveDeviceAlias reads the trusted
        // devices.
        deviceAlias = resolveDeviceAlias()
        CategoryLogger.info(AppLogger.app, "Transfer369App initialized")
    }
}
