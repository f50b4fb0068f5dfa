/*
 * Announces this device over UDP multicast and logs the announcements of other devices on the same
 * LAN. start acquires a Wi-Fi multicast lock, opens a socket joined to the fixed group and
 * launches two IO coroutines: announceLoop sends the serialized DeviceAnnouncement every two
 * seconds, and listenLoop receives and parses incoming packets. Both loops share the
 * socket, the running flag and the stored announcement. stop clears running, cancels both loops
 * and sends a goodbye copy of the announcement before it leaves the group, closes the socket and
 * releases the lock. getLocalAddresses is a separate helper that lists this host's routable
 * interface addresses.
 */
package unnamed

import android.content.Context
import android.net.wifi.WifiManager
import java.net.DatagramPacket
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface
import java.util.ArrayList
import java.util.Collections
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import xyz.cytano.transfer.companion.Transfer369App
import xyz.cytano.transfer.companion.discovery.MulticastService.DeviceAnnouncement
import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.CategoryLogger

/**
 * UDP multicast discovery implementation.
 * Announces this device on the LAN and listens for other devices.
 */
class MulticastDiscovery(private val app: Transfer369App) {

    /**
     * ignoreUnknownKeys lets an announcement that carries fields this DeviceAnnouncement lacks
     * still decode instead of failing.
     */
    private val json = Json { ignoreUnknownKeys = true }

    private var socket: MulticastSocket? = null
    /**
     * Held from start until stop; without it, Wi-Fi may drop incoming multicast packets.
     */
    private var multicastLock: WifiManager.MulticastLock? = null

    private var discoveryState: Job? = null
    private var announceJob: Job? = null
    private var listenJob: Job? = null

    /**
     * Guards start and stop against repeat calls and is the loop condition of both coroutines;
     * their catch blocks also check it, so errors raised while stop tears down the socket are not
     * logged.
     */
    private var running = false
    /**
     * Kept so the listener can drop packets that carry this device's own fingerprint and so stop can
     * build the goodbye packet.
     */
    private var announcement: DeviceAnnouncement? = null

    /**
     * Told of every other device's announcement, with the address it came from.
     */
    var onDeviceAnnounced: ((DeviceAnnouncement, InetAddress) -> Unit)? = null

    /**
     * Start the discovery service. Acquires a multicast lock to ensure
     * multicast packets are received even when the Wi-Fi module would
     * otherwise filter them.
     */
    fun start(announcement: DeviceAnnouncement) {
        if (running) return
        // Set before the socket is opened so that the failure path's call to stop sees running as
        // true and releases whatever was already acquired.
        running = true

        // Acquire multicast lock so multicast packets aren't dropped
        val wifiManager = app.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager
        multicastLock = wifiManager.createMulticastLock("transfer369_discovery")
        // Not reference counted, so the single release in stop fully drops the lock however many
        // times acquire ran.
        multicastLock?.setReferenceCounted(false)
        multicastLock?.acquire()

        try {
            val group = InetAddress.getByName(MULTICAST_ADDRESS)
            // reuseAddress lets another socket on this host bind the same port, and a TTL of 255
            // lets announcements cross routers that forward multicast.
            socket = MulticastSocket(MULTICAST_PORT).apply {
                // Stored at once, so that stop can close it even when joining the group fails.
                this@MulticastDiscovery.socket = this
                reuseAddress = true
                // Join the multicast group
                val networkInterface = multicastInterface()
                joinGroup(InetSocketAddress(group, MULTICAST_PORT), networkInterface)
                // Send on the same interface that joined the group.
                networkInterface?.let { this.networkInterface = it }
                timeToLive = MULTICAST_TTL
            }

            // Stored before the coroutines launch, so the listener's own-device check has a value
            // from its first packet.
            this.announcement = announcement

            // Launch announcement sender
            announceJob = CoroutineScope(Dispatchers.IO).launch {
                announceLoop(announcement)
            }

            // Launch listener
            listenJob = CoroutineScope(Dispatchers.IO).launch {
                listenLoop()
            }

            CategoryLogger.info(AppLogger.discovery, "Multicast discovery started on $MULTICAST_ADDRESS:$MULTICAST_PORT")
        } catch (e: Exception) {
            AppLogger.discovery.errorWithStack(e, "Failed to start multicast discovery")
            // Undoes the partial setup: cancels any launched jobs, closes the socket if it was
            // created and releases the lock.
            stop()
        }
    }

    /**
     * Stop the discovery service and send a goodbye packet.
     */
    fun stop() {
        if (!running) return
        // Cleared first so that both loops exit and any exception they hit when the socket closes
        // below goes unlogged.
        running = false

        announceJob?.cancel()
        listenJob?.cancel()

        // Send goodbye packet
        try {
            val current = announcement
            if (current != null) {
                // The goodbye is the same announcement with type set to "goodbye". It is sent over
                // the still-open socket, which is why this step comes before the socket is closed.
                val goodbye = current.copy(type = "goodbye")
                val bytes = json.encodeToString(DeviceAnnouncement.serializer(), goodbye).toByteArray(Charsets.UTF_8)
                val group = InetAddress.getByName(MULTICAST_ADDRESS)
                val packet = DatagramPacket(bytes, bytes.size, group, MULTICAST_PORT)
                socket?.send(packet)
                CategoryLogger.info(AppLogger.discovery, "Sent goodbye packet")
            }
        } catch (e: Exception) {
            AppLogger.discovery.warnWithStack(e, "Failed to send goodbye")
        }

        try {
            // Leaving the group uses the same group address and interface lookup that start used
            // to join it.
            // use closes the socket even when leaving fails, as it does for a group never joined.
            socket?.use {
                val group = InetAddress.getByName(MULTICAST_ADDRESS)
                val networkInterface = multicastInterface()
                it.leaveGroup(InetSocketAddress(group, MULTICAST_PORT), networkInterface)
            }
        } catch (e: Exception) {
            AppLogger.discovery.warnWithStack(e, "Error closing multicast socket")
        }

        socket = null
        // Released after the socket is closed, even when closing raised an exception, because that
        // exception is caught above.
        multicastLock?.release()
        multicastLock = null

        CategoryLogger.info(AppLogger.discovery, "Multicast discovery stopped")
    }

    /**
     * Periodically send discovery announcements.
     */
    private suspend fun announceLoop(announcement: DeviceAnnouncement) {
        val group = InetAddress.getByName(MULTICAST_ADDRESS)

        // Both conditions matter: running ends the loop after stop, and isActive ends it once the
        // job is cancelled. delay also throws on cancellation, so a cancelled job does not wait
        // out the two seconds.
        while (running && kotlinx.coroutines.currentCoroutineContext().isActive) {
            try {
                val bytes = json.encodeToString(DeviceAnnouncement.serializer(), announcement).toByteArray(Charsets.UTF_8)
                val packet = DatagramPacket(bytes, bytes.size, group, MULTICAST_PORT)
                socket?.send(packet)
                CategoryLogger.info(AppLogger.discovery,
                    "Announced: ${announcement.alias} (${announcement.fingerprint.take(20)}) at ${announcement.addresses}:${announcement.port}")
            } catch (e: Exception) {
                // Send failures after stop are expected while the socket closes, so only failures
                // that happen while running are logged. The loop keeps going and retries after the
                // next delay.
                if (running) {
                    AppLogger.discovery.warnWithStack(e, "Failed to send discovery announcement")
                }
            }
            delay(2_000L)
        }
    }

    /**
     * Receives one datagram per iteration into a reused 4096-byte buffer, decodes it as UTF-8 JSON
     * and logs every announcement whose fingerprint differs from this device's. A datagram larger
     * than the buffer is cut off at the buffer size, and the cut payload then fails to parse.
     */
    private suspend fun listenLoop() {
        val buffer = ByteArray(4096)
        val packet = DatagramPacket(buffer, buffer.size)

        while (running && kotlinx.coroutines.currentCoroutineContext().isActive) {
            try {
                // receive shrinks packet.length to the size of the last datagram; setData resets
                // the length to the full buffer so that a short packet does not limit the next
                // one.
                packet.setData(buffer)
                socket?.receive(packet)

                val payload = String(packet.data, 0, packet.length, Charsets.UTF_8)
                val remote = packet.socketAddress as InetSocketAddress

                try {
                    val ann = json.decodeFromString(DeviceAnnouncement.serializer(), payload)

                    // Skip our own announcements
                    if (ann.fingerprint == announcement?.fingerprint) continue

                    CategoryLogger.info(AppLogger.discovery,
                        "Discovered device: ${ann.alias} (${ann.fingerprint.take(20)}) at ${ann.addresses}:${ann.port}")
                    onDeviceAnnounced?.invoke(ann, remote.address)
                } catch (e: Exception) {
                    // A malformed payload is logged only with its sender's address, and the loop
                    // keeps listening.
                    AppLogger.discovery.warnWithStack(e, "Failed to parse announcement from ${remote.address.hostAddress}")
                }
            } catch (e: java.net.SocketTimeoutException) {
                // A receive timeout is treated as a plain wake-up to check the loop condition
                // again.
                continue
            } catch (e: Exception) {
                if (running) {
                    AppLogger.discovery.warnWithStack(e, "Error receiving discovery packet")
                }
            }
        }
    }

    companion object {
        private const val MULTICAST_ADDRESS = "224.0.0.167"
        private const val MULTICAST_PORT = 53317
        private const val MULTICAST_TTL = 255

        /** System property naming the interface to join and send on; unset, the default one. */
        const val INTERFACE_PROPERTY = "transfer369.multicast.interface"

        private fun multicastInterface(): NetworkInterface? =
            System.getProperty(INTERFACE_PROPERTY)?.let { NetworkInterface.getByName(it) }

        /**
         * Non-loopback, non-link-local addresses of all interfaces that are up.
         */
        @JvmStatic
        fun getLocalAddresses(): ArrayList<String> {
            // For every interface that is up and not loopback, collects the text form of each IPv4
            // or IPv6 address that is neither loopback nor link-local. For example, an interface
            // with one link-local IPv6 address and one private IPv4 address adds only the IPv4
            // one. Any exception ends the scan and returns what was gathered so far, which may be
            // an empty list.
            val result = ArrayList<String>()
            try {
                val interfaces = NetworkInterface.getNetworkInterfaces()
                if (interfaces != null) {
                    for (intf in Collections.list(interfaces)) {
                        if (!intf.isUp || intf.isLoopback) continue
                        for (addr in Collections.list(intf.inetAddresses)) {
                            if (addr is Inet4Address || addr is Inet6Address) {
                                if (addr.isLoopbackAddress || addr.isLinkLocalAddress) continue
                                // A null hostAddress skips that address instead of adding null to
                                // the list.
                                result.add(addr.hostAddress ?: continue)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                AppLogger.discovery.errorWithStack(e, "Failed to get local addresses")
            }
            return result
        }
    }
}
