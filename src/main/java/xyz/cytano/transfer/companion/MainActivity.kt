/*
 * Hosts the Compose UI and ties its start and stop actions to both TransferService and the view
 * model's server calls, while also asking for notification and all-files permissions. Starting
 * launches the foreground service first and then calls startServer. Stopping only calls
 * stopServer, and the callback registered in onCreate stops the service, so the service lives
 * exactly as long as the server reports running.
 */
package xyz.cytano.transfer.companion

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import unnamed.TransferViewModel
import unnamed.mainOverlay
import unnamed.MainScreen
import xyz.cytano.transfer.companion.server.TransferService
import xyz.cytano.transfer.companion.ui.AppColorScheme
import xyz.cytano.transfer.companion.util.AppLogger

class MainActivity : ComponentActivity() {

    private val viewModel: TransferViewModel by viewModels()

    /**
     * Registered as a field because result launchers must be registered before the activity
     * starts; the grant result is ignored.
     */
    private val notificationPermissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        enableEdgeToEdge()
        super.onCreate(savedInstanceState)
        AppLogger.init(applicationContext)

        val config = resources.configuration
        // For example, a phone with a smallest width of 411dp gets locked to portrait, while an
        // 800dp tablet keeps free rotation.
        val isTablet = config.smallestScreenWidthDp >= 600
        // Phones stay in portrait
        if (!isTablet) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        // Every server stop, whether from the UI or elsewhere in the view model, comes back
        // through here to stop the foreground service.
        viewModel.onServerStopped = {
            stopForegroundService()
        }

        // The POST_NOTIFICATIONS runtime permission exists only from API 33, so older devices skip
        // the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
            ) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }

        setContent {
            MaterialTheme(colorScheme = AppColorScheme) {
                Surface(
                    modifier = Modifier.fillMaxSize(),
                    color = MaterialTheme.colorScheme.background
                ) {
                    MainScreen(
                        vm = viewModel,
                        onServerClick = { startService() },
                        onStopServer = { stopService() },
                        onRequestPermission = { requestAllFilesAccess() }
                    )
                    mainOverlay()
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        // Checked on every resume, so returning from the all-files settings screen refreshes the
        // permission state.
        viewModel.checkStoragePermission()
    }

    fun startService() {
        startForegroundService(Intent(this, TransferService::class.java))
        viewModel.startServer()
    }

    fun stopService() {
        // Does not stop TransferService directly; the callback set in onCreate does that.
        viewModel.stopServer()
    }

    internal fun stopForegroundService() {
        stopService(Intent(this, TransferService::class.java))
    }

    fun requestAllFilesAccess() {
        // Below API 30 this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val intent = Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:$packageName")
            )
            startActivity(intent)
        }
    }
}
