/*
 * Keeps the phone-side UI state for a file transfer server and updates it from server events.
 * startServer starts the Application-owned file server on the IO dispatcher, then multicast
 * discovery, the OS keep-alive locks and a 20-minute idle watchdog; stopServer shuts these down in
 * turn. Server callbacks are installed in init, and handleServerEvent applies every event on the
 * main dispatcher. Pairing events set the pairing fields, and transfer events drive either a
 * whole-batch card (send or receive) or a per-file receive card. All cards share one idleJob for
 * their hide timers, so arming any timer cancels the one before it, and all speed figures come
 * from one shared smoothing state.
 */
package unnamed

import android.app.Application
import android.content.Context
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import xyz.cytano.transfer.companion.Transfer369App
import xyz.cytano.transfer.companion.discovery.MulticastService.DeviceAnnouncement
import xyz.cytano.transfer.companion.security.CertificateManager
import xyz.cytano.transfer.companion.security.PinManager
import xyz.cytano.transfer.companion.security.TrustStore
import xyz.cytano.transfer.companion.server.FileServer
import xyz.cytano.transfer.companion.server.TransferService
import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.info

class TransferViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The cast fails at construction if the process runs under a different Application class; the
     * four objects below are read once from that Application.
     */
    private val app = application as Transfer369App
    private val certificateManager = app.certificateManager
    private val trustStore = app.trustStore
    private val pinManager = app.pinManager
    private val multicastService = app.multicastService

    // State
    val serverState = mutableStateOf(ServerState.STOPPED)
    /**
     * Empty until the IO read started in init posts the fingerprint back, so anything that reads
     * it earlier sees an empty string.
     */
    val fingerprint = mutableStateOf("")
    /**
     * Non-null while a PIN pairing is in progress; approval, completion, cancellation and
     * stopServer clear it.
     */
    val currentPin = mutableStateOf<String?>(null)
    val pairRequestAlias = mutableStateOf<String?>(null)
    // Set when a pairing needs the user's confirmation on this phone.
    val pairApprovalAlias = mutableStateOf<String?>(null)
    val needsStoragePermission = mutableStateOf(false)
    /**
     * Keyed by sender address plus announced port: a repeat announcement replaces its entry in
     * place instead of adding a duplicate.
     */
    val discoveredDevices = mutableStateListOf<DiscoveredDevice>()
    val trustedDevices = mutableStateListOf<TrustStore.TrustedDevice>()
    val localAddresses = mutableStateListOf<String>()
    /**
     * Zero while no server is running; stopServer sets it back to zero.
     */
    val serverPort = mutableStateOf(0)
    val errorMessage = mutableStateOf<String?>(null)
    /**
     * Whole minutes left before the watchdog stops the server, recomputed on each 30-second tick
     * and reset to 20 on stop.
     */
    val idleMinutesLeft = mutableStateOf(20)
    // Number of file sends + receives in flight.
    val activeTransferCount = mutableStateOf(0)
    /**
     * Wall-clock milliseconds of the last server activity; the watchdog measures idle time from
     * this value.
     */
    private var lastActivityTimestamp = System.currentTimeMillis()

    // Single transfer progress card: one file or one whole multi-file batch
    // at a time. All updates run on the main dispatcher (viewModelScope).
    val transferActive = mutableStateOf(false)
    val transferLabel = mutableStateOf("")          // "Receiving" / "Sending" / "Receiving 2 of 5"
    val transferDetail = mutableStateOf("")          // current file base name
    /**
     * Send paths also write -1 here when the size of the current file is unknown.
     */
    val transferFileFraction = mutableStateOf(0f)    // 0..1 within the current file
    val transferTotalFraction = mutableStateOf(-1f)  // 0..1 overall, -1 = unknown
    val transferSpeed = mutableStateOf("")            // "1.2 MB/s"

    // ── Whole-batch telemetry state (mutated only on the main thread) ──────
    private var inReceiveSession = false
    private var receiveTotalBytes = 0L      // sum of all file sizes in the batch
    private var receiveFileCount = 0
    private var receiveBytesBase = 0L       // bytes of files already finished
    /**
     * Counts finished files in the receive batch, so the caption shows the file after them
     * (receiveCompleted + 1).
     */
    private var receiveCompleted = 0
    // Completion - hold-then-clear timing.
    private var idleJob: Job? = null


    // Callback invoked when server stops
    var onServerStopped: (() -> Unit)? = null

    /**
     * Holds the IO start coroutine so stopServer can cancel a start still in progress; it is set
     * to null once a start succeeds.
     */
    private var startJob: Job? = null

    // Idle watchdog — started when the server goes RUNNING, cancelled when it stops.
    private var idleTimerJob: Job? = null

    // Keep-alive locks - held while the server is RUNNING so Android doesn't
    // suspend the CPU/Wi-Fi and so inbound multicast packets aren't filtered
    // before our socket sees them.
    private var wakeLock: PowerManager.WakeLock? = null
    private var wifiLock: WifiManager.WifiLock? = null
    private var multicastLock: WifiManager.MulticastLock? = null

    /**
     * init reads the fingerprint, loads the trust list, installs the server callbacks and then
     * restores state if a server is already running.
     */
    init {
        // The certificate is read off the main thread, and only the resulting string is posted
        // back to Main.
        viewModelScope.launch(Dispatchers.IO) {
            val fp = certificateManager.fingerprint
            viewModelScope.launch(Dispatchers.Main) {
                fingerprint.value = fp
            }
        }
        loadTrustedDevices()
        checkStoragePermission()
        // Receive server events and activity pings from the Application-scoped server.
        app.onServerEvent = { event -> handleServerEvent(event) }
        app.onServerActivity = { resetIdleTimer() }
        // The count is written inside a Main launch, so the Compose state is changed only on the
        // main thread.
        app.onTransferCountChanged = { count ->
            viewModelScope.launch(Dispatchers.Main) { activeTransferCount.value = count }
        }
        // If the server is already running (app was backgrounded while active),
        // sync local UI state immediately and start the idle watchdog.
        if (app.isServerRunning) {
            // This is the reconnect path: the server outlived the previous ViewModel, so state,
            // port, watchdog and locks are restored here without starting the server again.
            serverState.value = ServerState.RUNNING
            serverPort.value = app.actualPort
            startIdleTimer()
            acquireLocks()
            AppLogger.app.info("ViewModel reconnected to running server")
        }
    }


    /**
     * Acquires all keep-alive OS locks while the server is active.
     * WakeLock keeps CPU running, WifiLock prevents Wi-Fi sleep,
     * MulticastLock ensures multicast discovery packets aren't dropped.
     */
    fun acquireLocks() {
        // All three locks are taken in one try. If one throws, the locks created before it stay
        // assigned, so releaseLocks still frees them.
        try {
            // Partial wake lock, refreshed on activity
            val pm = app.getSystemService(Context.POWER_SERVICE) as PowerManager
            // The timeout of 21 × 60 × 1000 = 1,260,000 ms is one minute longer than the 20-minute
            // idle limit, so the watchdog normally stops the server before the lock expires by
            // itself.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Transfer369::ServerWakeLock")
                .apply { setReferenceCounted(false); acquire(21 * 60 * 1000L) } // 21-minute cap; refreshed on activity

            val wm = app.applicationContext
                .getSystemService(Context.WIFI_SERVICE) as WifiManager

            // High-performance Wi-Fi lock keeps the radio fully awake while serving.
            @Suppress("DEPRECATION")
            wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "Transfer369::WifiLock")
                .also { it.acquire() }

            // With reference counting off, any number of acquire calls is undone by a single
            // release; the wake lock above is made the same way.
            multicastLock = wm.createMulticastLock("Transfer369::MulticastLock")
                .apply { setReferenceCounted(false); acquire() }

            AppLogger.app.info("Acquired wake + Wi-Fi + multicast locks")
        } catch (e: Exception) {
            AppLogger.app.warnWithStack(e, "Failed to acquire locks")
        }
    }

    /**
     * After 1.5 s without further per-file progress, resets the per-file
     * receive state and hides the card.
     */
    private fun armIdleReset() {
        // Cancelling first means only the latest progress event schedules the hide. Each event
        // pushes the 1.5 s deadline forward.
        idleJob?.cancel()
        idleJob = viewModelScope.launch {
            delay(1500)
            // Clearing the expected count makes a later per-file receive that arrives without
            // TransferRequested show plain "Receiving" instead of "n of m".
            xferTotal = 0
            resetSpeed()
            // Hide the (stale) per-file card and show the idle notification.
            transferActive.value = false
            transferSpeed.value = ""
            TransferService.instance?.showIdle()
        }
    }

    /**
     * For example, "a/b/c.txt" gives "c.txt", a name with no slash comes back unchanged, and
     * "dir/" gives an empty string.
     */
    private fun baseName(path: String): String = path.substringAfterLast('/', path)
    /**
     * Puts every card field back to its starting value; a total fraction of -1 means unknown.
     */
    private fun clearTransferCard() {
        transferActive.value = false
        transferLabel.value = ""
        transferDetail.value = ""
        transferFileFraction.value = 0f
        transferTotalFraction.value = -1f
        transferSpeed.value = ""
        // Show the idle service notification.
        TransferService.instance?.showIdle()
    }

    /** Ends the receive batch as incomplete after 5 s without progress. */
    private fun armReceiveSessionIdleReset() {
        // Batch timers wait 5 s, not 1.5 s. When one fires, the batch ends as incomplete, which
        // clears the card at once with no "Received" hold.
        idleJob?.cancel()
        idleJob = viewModelScope.launch {
            delay(5000)
            onReceiveBatchEnded(completed = false)
        }
    }
    /** Ends the send batch as incomplete after 5 s without progress. */
    private fun armSendSessionIdleReset() {
        idleJob?.cancel()
        idleJob = viewModelScope.launch {
            delay(5000)
            onSendBatchEnded(completed = false)
        }
    }

    /**
     * Resets the idle watchdog. Call whenever server activity occurs.
     */
    fun resetIdleTimer() {
        // The timestamp is updated before the lock refresh, so the watchdog still sees the
        // activity even if the refresh throws.
        lastActivityTimestamp = System.currentTimeMillis()
        // Also refresh the wake lock to prevent OS from killing the CPU mid-transfer
        try {
            // A lock whose timeout already ran out is acquired again here. A lock that is still
            // held is acquired again below, which restarts its 21-minute timeout. When no lock
            // exists, neither branch does anything.
            val held = wakeLock
            if (held != null && !held.isHeld) {
                held.acquire(21 * 60 * 1000L)
                return
            }
            // Refresh the timeout even when the lock is still held.
            wakeLock?.acquire(21 * 60 * 1000L)
        } catch (e: Exception) {
            AppLogger.app.warnWithStack(e, "Failed to refresh wake lock")
        }
    }

    /**
     * Idle watchdog coroutine — ticks every 30 seconds and updates [idleMinutesLeft].
     * When no activity is detected for 20 minutes, it automatically stops the server.
     */
    fun startIdleTimer() {
        // Cancelling first ensures that the init reconnect path and startServer never leave two
        // watchdog loops running.
        idleTimerJob?.cancel()
        idleTimerJob = viewModelScope.launch {
            // The condition is checked before every tick, so the loop ends on the first check that
            // finds serverState is no longer RUNNING.
            while (isActive && serverState.value == ServerState.RUNNING) {
                delay(30_000) // Check every 30 seconds

                val now = System.currentTimeMillis()
                val idleMs = now - lastActivityTimestamp
                // Worked example: 330,000 ms idle gives (1,200,000 − 330,000) / 60,000 = 14,
                // because integer division truncates 14.5. Idle time past the limit is clamped to
                // 0 below.
                val remaining = ((1_200_000L - idleMs) / 60_000).toInt()
                idleMinutesLeft.value = if (remaining < 0) 0 else remaining

                // 1,200,000 ms is 20 minutes, the same budget used to compute remaining above.
                if (idleMs >= 1_200_000L) {
                    AppLogger.app.info("Idle timeout reached — stopping server")
                    // The loop breaks after stopping, because stopServer changes the state and one
                    // stop is enough.
                    withContext(Dispatchers.Main) { stopServer() }
                    break
                }
            }
        }
    }

    /**
     * From Android 11 (API R) on, broad file access requires the all-files-access grant; on older
     * versions this is always false.
     */
    fun checkStoragePermission() {
        needsStoragePermission.value = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R &&
            !android.os.Environment.isExternalStorageManager()
    }

    fun getCertificateManager(): CertificateManager = certificateManager
    fun getTrustStore(): TrustStore = trustStore
    fun getPinManager(): PinManager = pinManager

    // ── App lifecycle ─────────────────────────────────────────────────────────

    /**
     * Called when the ViewModel is cleared.
     *
     * The server is not stopped here; only the OS keep-alive locks held by
     * this ViewModel are released. The user stops the server explicitly via
     * the Stop button.
     */
    override fun onCleared() {
        // The server keeps running; the next ViewModel takes the locks again through the
        // isServerRunning branch in init.
        AppLogger.app.info("ViewModel cleared (Activity destroyed) — releasing locks")
        releaseLocks()
    }

    /**
     * Releases all keep-alive OS locks acquired in [acquireLocks].
     * Called from [stopServer] to ensure resources are freed.
     */
    private fun releaseLocks() {
        // Each lock is released only if it is still held, then set to null, so the next
        // acquireLocks creates fresh locks.
        try {
            wakeLock?.let { if (it.isHeld) it.release() }
            wakeLock = null

            wifiLock?.let { if (it.isHeld) it.release() }
            wifiLock = null

            multicastLock?.let { if (it.isHeld) it.release() }
            multicastLock = null

            AppLogger.app.info("Released all locks")
        } catch (e: Exception) {
            AppLogger.app.warnWithStack(e, "Failed to release locks")
        }
    }

    // ── Server lifecycle ──────────────────────────────────────────────────────

    fun startServer() {
        // Only a STOPPED server can be started; repeated taps while STARTING, RUNNING or STOPPING
        // are ignored.
        if (serverState.value != ServerState.STOPPED) return
        val wm = app.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        // The Wi-Fi check comes before the switch to STARTING, so a refusal leaves the state
        // STOPPED with only an error message.
        if (!wm.isWifiEnabled) {
            errorMessage.value = "Wi-Fi is off. Turn on Wi-Fi to start the server."
            return
        }
        serverState.value = ServerState.STARTING
        errorMessage.value = null

        // Starting the server and listing interfaces run on IO; every UI write inside this block
        // is posted back to Main.
        startJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val fileServer = app.getOrCreateFileServer()
                fileServer.start()
                // stopServer may have cancelled this job while start() ran; returning here skips
                // the address lookup and discovery.
                if (!isActive) return@launch

                val addresses = MulticastDiscovery.getLocalAddresses()
                // Without a local address there is nothing to announce, so the server is stopped
                // again and the UI goes back to STOPPED with an explanation.
                if (addresses.isEmpty()) {
                    fileServer.stop()
                    viewModelScope.launch(Dispatchers.Main) {
                        serverState.value = ServerState.STOPPED
                        errorMessage.value = "No network address found. Are you connected to Wi-Fi?"
                    }
                    return@launch
                }

                // The port is read after start(), so it is the port the server actually bound.
                val port = fileServer.actualPort
                // Mark the server as running on the Application.
                app.actualPort = port
                // The running flag is set on the Application before the UI update, so a ViewModel
                // created in the meantime takes the reconnect path in init.
                app.markServerRunning(true)
                viewModelScope.launch(Dispatchers.Main) {
                    localAddresses.clear()
                    localAddresses.addAll(addresses)
                    serverPort.value = port
                    // Acquire keep-alive locks + start the idle watchdog.
                    acquireLocks()
                    resetIdleTimer()
                    startIdleTimer()
                }

                // This device is announced with its alias, manufacturer plus model, the bound port
                // and every local address found above.
                val selfAnnouncement = DeviceAnnouncement(
                    alias = app.deviceAlias,
                    deviceModel = Build.MODEL,
                    fingerprint = certificateManager.fingerprint,
                    platform = Build.MANUFACTURER + " " + Build.MODEL,
                    port = port,
                    addresses = addresses
                )

                // The handler is installed before multicastService.start, so announcements
                // received right after start are not lost. A null host address is stored as an
                // empty string.
                multicastService.onDeviceAnnounced = { announcement, senderAddress ->
                    viewModelScope.launch(Dispatchers.Main) {
                        val address = senderAddress.hostAddress ?: ""
                        val existingIndex = discoveredDevices.indexOfFirst {
                            it.address == address && it.port == announcement.port
                        }
                        val device = DiscoveredDevice(
                            alias = announcement.alias,
                            platform = announcement.platform,
                            fingerprint = announcement.fingerprint,
                            address = address,
                            port = announcement.port
                        )
                        // Replacing by index updates the alias and platform and gives the entry a
                        // new lastSeen.
                        if (existingIndex >= 0) {
                            discoveredDevices[existingIndex] = device
                        } else {
                            discoveredDevices.add(device)
                        }
                    }
                }

                multicastService.start(selfAnnouncement)

                AppLogger.app.info(
                    "Discovery started. Port: $port Fingerprint: ${fingerprint.value.take(20)}...")
                // Clearing the job on success means a later stopServer has no finished start to
                // cancel.
                startJob = null

            } catch (e: Exception) {
                AppLogger.app.errorWithStack(e, "Server start failed")
                // Whatever had started is shut down, so nothing stays bound or held behind STOPPED.
                multicastService.stop()
                app.fileServer?.stop()
                app.markServerRunning(false)
                viewModelScope.launch(Dispatchers.Main) {
                    releaseLocks()
                    serverState.value = ServerState.STOPPED
                    errorMessage.value = "Failed to start: ${e.message}"
                }
            }
        }
    }

    /**
     * Stops the server and releases all OS keep-alive locks.
     * The cleanup runs on the IO dispatcher.
     */
    fun stopServer() {
        // Only RUNNING or STARTING can be stopped; a second stop during STOPPING is ignored, so
        // cleanup runs once.
        if (serverState.value != ServerState.RUNNING && serverState.value != ServerState.STARTING) return
        // Cancelling the start job keeps a start that is still in progress from going on to
        // discovery.
        startJob?.cancel()
        startJob = null
        serverState.value = ServerState.STOPPING
        // Pairing prompts are cleared at once so no dialog stays open on a server that is shutting
        // down.
        currentPin.value = null
        pairRequestAlias.value = null
        pairApprovalAlias.value = null

        viewModelScope.launch(Dispatchers.IO) {
            idleTimerJob?.cancel()
            idleTimerJob = null
            // Discovery stops first, then the file server, then the Application flag, and only
            // then are the locks released.
            multicastService.stop()
            app.fileServer?.stop()
            app.markServerRunning(false)
            releaseLocks()
            // The UI stays in STOPPING for at least 600 ms before the final state is set on Main.
            delay(600)
            withContext(Dispatchers.Main) {
                serverPort.value = 0
                idleMinutesLeft.value = 20
                activeTransferCount.value = 0
                serverState.value = ServerState.STOPPED
                // The callback runs on the main thread, after the state has already become
                // STOPPED.
                onServerStopped?.invoke()
            }
        }
    }

    // ── Server event handler ──────────────────────────────────────────────────
    fun handleServerEvent(event: FileServer.ServerEvent) {
        // Every event is applied in a Main launch, so all UI and batch state below is written from
        // one thread.
        viewModelScope.launch(Dispatchers.Main) {
            // Any server activity resets the idle watchdog
            resetIdleTimer()

            when (event) {
                is FileServer.ServerEvent.Started -> {
                    serverState.value = ServerState.RUNNING
                    serverPort.value = event.port
                    // resetIdleTimer already called above
                }
                is FileServer.ServerEvent.Stopped -> {
                    // During a user stop the STOPPING state is left alone; stopServer sets STOPPED
                    // itself once cleanup is done.
                    if (serverState.value != ServerState.STOPPING) {
                        serverState.value = ServerState.STOPPED
                    }
                }
                is FileServer.ServerEvent.Error -> {
                    errorMessage.value = event.message
                }
                is FileServer.ServerEvent.PairRequested -> {
                    // A PIN pairing shows the code and the requesting alias and clears any earlier
                    // error.
                    currentPin.value = event.pin
                    pairRequestAlias.value = event.alias
                    errorMessage.value = null
                }
                is FileServer.ServerEvent.PairApprovalRequested -> {
                    // An approval prompt replaces a PIN prompt that may be showing.
                    currentPin.value = null
                    pairRequestAlias.value = null
                    pairApprovalAlias.value = event.alias
                    errorMessage.value = null
                }
                is FileServer.ServerEvent.PairApprovalDismissed -> {
                    pairApprovalAlias.value = null
                }
                is FileServer.ServerEvent.PairCompleted -> {
                    currentPin.value = null
                    pairRequestAlias.value = null
                    pairApprovalAlias.value = null
                    errorMessage.value = null
                    // A new pairing changes the trust store, so the list is loaded again.
                    loadTrustedDevices()
                }
                is FileServer.ServerEvent.PairCancelled -> {
                    currentPin.value = null
                    pairRequestAlias.value = null
                    pairApprovalAlias.value = null
                }
                is FileServer.ServerEvent.PairFailed -> {
                    // A failure clears only the approval prompt and leaves the PIN fields as they
                    // are.
                    pairApprovalAlias.value = null
                    errorMessage.value = "Pairing failed: ${event.reason}"
                }

                is FileServer.ServerEvent.TransferRequested -> {
                    // Only start the per-file card when no receive batch is running.
                    if (!inReceiveSession) startReceive(event.fileCount)
                }
                is FileServer.ServerEvent.FileReceived -> {
                    // In a batch, count this file toward the batch;
                    // otherwise advance the per-file card.
                    if (inReceiveSession) onReceiveFileDone(event.size)
                    else {
                        // Outside a batch, the file counter advances and the fraction resets. The
                        // push counts as a completion, so the throttle cannot drop it, and the 1.5
                        // s hide is armed again.
                        xferDone++; xferFrac = 0.0
                        pushTransferNotification(completed = true)
                        armIdleReset()
                    }
                }
                is FileServer.ServerEvent.FileSent -> {
                    // Hide the (stale) per-file card; the batch's End flips it
                    // to brief "Sent" when every file completed.
                    transferActive.value = false
                    transferFileFraction.value = 0f
                    transferTotalFraction.value = -1f
                }

                is FileServer.ServerEvent.FileProgress -> {
                    // Receive progress inside a batch goes to the batch card;
                    // everything else goes to the per-file card.
                    if (inReceiveSession && !event.sending) onReceiveBatchProgress(
                        event.fileName, event.bytesDone, event.bytesTotal
                    ) else onFileProgress(
                        event.fileName, event.bytesDone, event.bytesTotal, event.sending
                    )
                }
                is FileServer.ServerEvent.SendRequested -> {
                    // Nothing to update for send requests.
                }
                is FileServer.ServerEvent.SendBatchStarted -> {
                    onSendBatchStarted(event.fileCount, event.totalBytes)
                }
                is FileServer.ServerEvent.SendBatchProgress -> {
                    onSendBatchProgress(
                        event.fileName,
                        event.bytesServed, event.totalBytes,
                        event.fileIndex, event.fileCount,
                        event.fileBytesServed, event.fileBytesTotal
                    )
                }
                is FileServer.ServerEvent.SendBatchEnded -> {
                    onSendBatchEnded(event.completed)
                }
                is FileServer.ServerEvent.ReceiveBatchStarted -> {
                    onReceiveBatchStarted(event.fileCount, event.totalBytes)
                }
                is FileServer.ServerEvent.ReceiveBatchEnded -> {
                    onReceiveBatchEnded(event.completed)
                }
                is FileServer.ServerEvent.DeviceUnpaired -> {
                    // Reload the trusted list
                    loadTrustedDevices()
                }
            }
        }
    }

    fun approvePairing() {
        // Approving leaves pairApprovalAlias set until a server event such as PairCompleted,
        // PairFailed, PairCancelled or PairApprovalDismissed clears it. With no file server the
        // call does nothing.
        app.fileServer?.approvePairing()
    }

    fun rejectPairing() {
        // Rejecting clears the prompt here at once, without waiting for a server event.
        app.fileServer?.rejectPairing()
        pairApprovalAlias.value = null
    }

    private fun loadTrustedDevices() {
        // The list is rebuilt in full from the trust store, so removals show up as well as
        // additions.
        trustedDevices.clear()
        trustedDevices.addAll(trustStore.getTrustedDevices())
    }

    // ── Per-file transfer progress state ──────
    private var xferTotal = 0
    private var xferDone = 0
    private var xferFrac = 0.0
    private var xferSending = false
    private var xferName = ""
    /**
     * Byte baseline, its time and the smoothed bytes per second; the per-file and both batch paths
     * all share them.
     */
    private var xferLastBytes = 0L
    private var xferLastTime = 0L
    private var xferSpeedBps = 0.0
    /**
     * Time of the last card push, used to limit progress pushes to one every 250 ms.
     */
    private var lastNotifyMs = 0L

    /**
     * Per-file progress. Sending only updates the label and file name;
     * receiving (outside a batch session) drives the per-file card.
     */
    private fun onFileProgress(name: String, done: Long, total: Long, sending: Boolean) {
        // Sending outside a batch shows only an indeterminate card with the file name. It cancels
        // any pending hide but arms no new one.
        if (sending) {
            idleJob?.cancel()
            xferSending = true
            transferActive.value = true
            transferLabel.value = "Sending"
            transferDetail.value = baseName(name)
            transferFileFraction.value = -1f
            transferTotalFraction.value = -1f
            transferSpeed.value = ""
            return
        }
        // Per-file receive (only used if no batch session took it).
        xferSending = false
        xferName = name
        // For example, done 300 of total 1200 gives 0.25. A total of zero or less gives 0.
        xferFrac = if (total > 0) (done.toDouble() / total.toDouble()).coerceIn(0.0, 1.0) else 0.0
        val now = System.currentTimeMillis()
        // The first sample, or bytes that did not grow (such as a new file starting at 0), only
        // sets the baseline. Later samples need at least 50 ms between them and are averaged half
        // and half: a previous 1,000,000 B/s and a new 2,000,000 B/s give 1,500,000 B/s.
        if (xferLastTime > 0 && done > xferLastBytes) {
            val dt = (now - xferLastTime) / 1000.0
            if (dt >= 0.05) {
                val inst = (done - xferLastBytes) / dt
                xferSpeedBps = if (xferSpeedBps <= 0) inst else xferSpeedBps * 0.5 + inst * 0.5
                xferLastBytes = done; xferLastTime = now
            }
        } else { xferLastBytes = done; xferLastTime = now }
        pushTransferNotification(completed = false)
        armIdleReset()
    }

    // ─── Whole-batch receive card ──────────────
    //
    //   - ReceiveBatchStarted → sets "Receiving 1 of N" caption
    //   - FileProgress         → sets detail/name + byte bars
    //   - ReceiveBatchEnded    → "Received" caption → clears after ~3 s

    /** BatchStarted: `fileCount` files, all files summed. */
    private fun onReceiveBatchStarted(fileCount: Int, totalBytes: Long) {
        // Cancelling the pending hide keeps the 3-second hold of an earlier "Received" or "Sent"
        // from clearing this new card.
        idleJob?.cancel()
        inReceiveSession = true
        receiveFileCount = fileCount; receiveTotalBytes = totalBytes
        receiveBytesBase = 0; receiveCompleted = 0
        xferSending = false
        resetSpeed()
        transferActive.value = true
        transferLabel.value = if (fileCount > 1) "Receiving 1 of $fileCount" else "Receiving"
        transferDetail.value = ""
        transferFileFraction.value = 0f
        // Without a known total size, the overall bar is shown as unknown (-1) instead of 0.
        transferTotalFraction.value = if (totalBytes > 0) 0f else -1f
        transferSpeed.value = ""
        TransferService.instance?.showProgress(transferLabel.value, 0)
    }

    /** File done: advance the base bytes; the next file's progress continues the count. */
    private fun onReceiveFileDone(size: Long) {
        // A negative size adds nothing, so the byte base never goes down.
        receiveBytesBase += if (size >= 0) size else 0; receiveCompleted++
    }

    /** Progress: updates the file counter, name, byte bars and speed. */
    private fun onReceiveBatchProgress(name: String, bytesDone: Long, bytesTotal: Long) {
        idleJob?.cancel()
        transferActive.value = true
        // Aggregate bytes are finished files plus the current file. For example, 10 MB done plus 2
        // MB of the current file out of 40 MB gives a total fraction of 0.3.
        val done = receiveBytesBase + (if (bytesDone >= 0) bytesDone else 0)
        val totalF = if (receiveTotalBytes > 0) (done.toDouble() / receiveTotalBytes).coerceIn(0.0, 1.0).toFloat() else -1f
        val fileF = if (bytesTotal > 0) (bytesDone.toDouble() / bytesTotal).coerceIn(0.0, 1.0).toFloat() else 0f
        // The current index is capped at the file count: with 5 files and 5 completed, 6 becomes
        // 5. A count below 1 is treated as 1.
        val cur = ((receiveCompleted + 1).coerceAtMost(if (receiveFileCount < 1) 1 else receiveFileCount))
        val fileTotal = if (receiveFileCount < 1) 1 else receiveFileCount
        transferLabel.value = if (fileTotal > 1) "Receiving $cur of $fileTotal" else "Receiving"
        transferDetail.value = baseName(name)
        transferFileFraction.value = fileF
        transferTotalFraction.value = totalF
        val now = System.currentTimeMillis()
        // Speed is measured on the aggregate byte count, which keeps growing across file
        // boundaries, so the baseline is not reset whenever a new file starts.
        if (xferLastTime > 0 && done > xferLastBytes) {
            val dt = (now - xferLastTime) / 1000.0
            if (dt >= 0.05) {
                val inst = (done - xferLastBytes) / dt
                xferSpeedBps = if (xferSpeedBps <= 0) inst else xferSpeedBps * 0.5 + inst * 0.5
                xferLastBytes = done; xferLastTime = now
            }
        } else { xferLastBytes = done; xferLastTime = now }
        transferSpeed.value = fmtSpeed(xferSpeedBps)
        // Push the batch progress + file name + speed to the top bar.
        val pct = if (totalF >= 0f) (totalF * 100f).toInt() else 0
        // Empty parts are dropped, so the notification never shows a stray " · " separator.
        val bar = listOf(baseName(name), transferSpeed.value).filter { it.isNotEmpty() }.joinToString(" · ")
        TransferService.instance?.showProgress(
            if (bar.isEmpty()) transferLabel.value else "${transferLabel.value} · $bar",
            pct
        )
        // Each progress event moves the 5-second incomplete deadline forward.
        armReceiveSessionIdleReset()
    }

    /** End: "Received" → hold ~3 s → clear. */
    private fun onReceiveBatchEnded(completed: Boolean) {
        // The session flag is cleared first, so any later FileProgress receive events go to the
        // per-file path.
        idleJob?.cancel()
        inReceiveSession = false
        receiveTotalBytes = 0; receiveFileCount = 0; receiveBytesBase = 0; receiveCompleted = 0
        resetSpeed()
        if (completed) {
            transferActive.value = true
            transferLabel.value = "Received"
            transferDetail.value = ""
            transferFileFraction.value = 1f
            transferTotalFraction.value = 1f
            transferSpeed.value = ""
            TransferService.instance?.showProgress("Received", 100)
            // The 3-second hold uses the shared idleJob, so a batch that starts during it cancels
            // the pending clear.
            idleJob = viewModelScope.launch {
                delay(3_000)
                clearTransferCard()
            }
        } else clearTransferCard()
    }

    // ─── Whole-batch send card ───────────────────

    private fun onSendBatchStarted(fileCount: Int, totalBytes: Long) {
        idleJob?.cancel()
        // No session flag is set for sending; send progress is routed by event type instead.
        xferSending = true
        resetSpeed()
        transferActive.value = true
        transferLabel.value = if (fileCount > 1) "Sending 1 of $fileCount" else "Sending"
        transferDetail.value = ""
        transferFileFraction.value = 0f
        transferTotalFraction.value = if (totalBytes <= 0) -1f else 0f
        transferSpeed.value = ""
        TransferService.instance?.showProgress(transferLabel.value, 0)
    }

    /** Bytes served (aggregate) + per-file fraction. */
    private fun onSendBatchProgress(
        name: String,
        bytesServed: Long, totalBytes: Long,
        fileIndex: Int, fileCount: Int,
        fileBytesServed: Long, fileBytesTotal: Long
    ) {
        idleJob?.cancel()
        xferSending = true
        transferActive.value = true
        val totalF = if (totalBytes > 0) (bytesServed.toDouble() / totalBytes).coerceIn(0.0, 1.0).toFloat() else -1f
        // Unlike the receive batch, an unknown file size here gives -1 (unknown) instead of 0.
        val fileF = if (fileBytesTotal > 0) (fileBytesServed.toDouble() / fileBytesTotal).coerceIn(0.0, 1.0).toFloat() else -1f
        // The index is clamped to 1..fileCount, so an index of 0 shows "Sending 1 of n".
        transferLabel.value = if (fileCount > 1) "Sending ${fileIndex.coerceIn(1, fileCount)} of $fileCount" else "Sending"
        transferDetail.value = baseName(name)
        transferFileFraction.value = fileF
        transferTotalFraction.value = totalF
        val now = System.currentTimeMillis()
        // Speed uses the aggregate bytesServed, so it carries on across files within the batch.
        if (xferLastTime > 0 && bytesServed > xferLastBytes) {
            val dt = (now - xferLastTime) / 1000.0
            if (dt >= 0.05) {
                val inst = (bytesServed - xferLastBytes) / dt
                xferSpeedBps = if (xferSpeedBps <= 0) inst else xferSpeedBps * 0.5 + inst * 0.5
                xferLastBytes = bytesServed; xferLastTime = now
            }
        } else { xferLastBytes = bytesServed; xferLastTime = now }
        transferSpeed.value = fmtSpeed(xferSpeedBps)
        // Push progress + file name + speed to the top bar.
        val pct = if (totalF >= 0f) (totalF * 100f).toInt() else 0
        val bar = listOf(baseName(name), transferSpeed.value).filter { it.isNotEmpty() }.joinToString(" · ")
        TransferService.instance?.showProgress(
            if (bar.isEmpty()) transferLabel.value else "${transferLabel.value} · $bar",
            pct
        )
        // Each batch progress event moves the 5-second incomplete deadline forward.
        armSendSessionIdleReset()
    }

    /** End: "Sent" → hold ~3 s → clear. */
    private fun onSendBatchEnded(completed: Boolean) {
        idleJob?.cancel()
        // Ending the send batch clears the sending mode, so later per-file pushes are shown as
        // receives.
        xferSending = false
        resetSpeed()
        if (completed) {
            transferActive.value = true
            transferLabel.value = "Sent"
            transferDetail.value = ""
            transferFileFraction.value = 1f
            transferTotalFraction.value = 1f
            transferSpeed.value = ""
            TransferService.instance?.showProgress("Sent", 100)
            // The "Sent" card is held for 3 seconds in the shared idleJob before it is cleared.
            idleJob = viewModelScope.launch {
                delay(3_000)
                clearTransferCard()
            }
        } else clearTransferCard()
    }

    /**
     * After a reset, the next progress sample only records a baseline and no speed is shown yet.
     */
    private fun resetSpeed() { xferLastBytes = 0L; xferLastTime = 0L; xferSpeedBps = 0.0 }
    /**
     * The thresholds are decimal. For example, 1,500,000 gives "1.5 MB/s", and 999,999 gives "1000
     * KB/s" because %.0f rounds 999.999 up. Formatting uses the default locale's decimal
     * separator.
     */
    private fun fmtSpeed(bps: Double): String = when {
        bps <= 0   -> ""
        bps >= 1e6 -> "%.1f MB/s".format(bps / 1e6)
        bps >= 1e3 -> "%.0f KB/s".format(bps / 1e3)
        else       -> "%.0f B/s".format(bps)
    }

    private fun startReceive(fileCount: Int) {
        // Starting a per-file receive records the expected count and clears the counter, fraction,
        // name and speed.
        xferSending = false; xferTotal = fileCount
        xferDone = 0; xferFrac = 0.0; xferName = ""; resetSpeed()
        // This push counts as a completion so the throttle cannot drop it, which puts "Receiving 1
        // of N" on screen right away.
        pushTransferNotification(completed = true)
        armIdleReset()
    }

    /**
     * Stores + publishes the current per-file transfer state. Progress pushes
     * are throttled to one per 250 ms; completions always land.
     */
    private fun pushTransferNotification(completed: Boolean) {
        val now = System.currentTimeMillis()
        // Completed pushes skip the throttle; progress pushes at 0, 100 and 300 ms would show the
        // first and the last.
        if (!completed && now - lastNotifyMs < 250) return
        lastNotifyMs = now

        val file = baseName(xferName)
        val fileFrac = xferFrac.toFloat().coerceIn(0f, 1f)
        val label: String
        val detail: String
        val fileProgress: Float
        val totalProgress: Float
        val gfrac: Float
        if (xferSending) {
            label = "Sending"; detail = file
            fileProgress = fileFrac
            totalProgress = -1f
            gfrac = fileFrac
        } else if (xferTotal > 0) {
            // For example, with 4 files, 1 done and the current file at 0.5, the caption reads
            // "Receiving 2 of 4" and the total is 1.5 / 4 = 0.375, shown as 37%.
            val n = ((xferDone + 1).coerceAtMost(xferTotal))
            label = "Receiving $n of $xferTotal"; detail = file
            fileProgress = fileFrac
            totalProgress = ((xferDone + xferFrac) / xferTotal).coerceIn(0.0, 1.0).toFloat()
            gfrac = totalProgress
        } else {
            label = "Receiving"; detail = file
            fileProgress = fileFrac
            totalProgress = -1f
            gfrac = fileFrac
        }
        val speed = fmtSpeed(xferSpeedBps)

        // In-app card: set the whole transfer state at once (single writer).
        transferActive.value = true
        transferLabel.value = label
        transferDetail.value = detail
        transferFileFraction.value = fileProgress
        transferTotalFraction.value = totalProgress
        transferSpeed.value = speed

        // Mirror to the foreground-service notification with file name · speed.
        val bar = listOf(file, speed).filter { it.isNotEmpty() }.joinToString(" · ")
        TransferService.instance?.showProgress(
            if (bar.isEmpty()) label else "$label · $bar",
            (gfrac * 100f).toInt()
        )
        AppLogger.app.info(
            "xfer-progress: $label file=${(fileProgress * 100).toInt()}% total=${(totalProgress * 100).toInt()}% $speed name=$file"
        )
    }

    fun respondToSendRequest(requestId: String, accept: Boolean) {
        // Answering a send request counts as activity for the idle watchdog, even if no file
        // server exists.
        resetIdleTimer()
        app.fileServer?.respondToSendRequest(requestId, accept)
    }

    fun clearError() { errorMessage.value = null }

    fun removeTrustedDevice(fingerprint: String) {
        // The trust list is reloaded after removal so the UI drops the device.
        trustStore.removeTrustedDevice(fingerprint)
        loadTrustedDevices()
    }

    /**
     * lastSeen is set when the object is built, so each replacement from a repeat announcement
     * gets a new timestamp.
     */
    data class DiscoveredDevice(
        val alias: String,
        val platform: String,
        val fingerprint: String,
        val address: String,
        val port: Int,
        val lastSeen: Long = System.currentTimeMillis()
    )
}
