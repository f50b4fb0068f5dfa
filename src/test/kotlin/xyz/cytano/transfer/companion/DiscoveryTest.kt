/*
 * Plays a second device on the loopback interface. It joins the multicast group on port 53317,
 * waits for the phone's announcement after the server starts, multicasts an announcement of its
 * own and waits for the view model to list it, then stops the server and expects a goodbye.
 * receive skips packets whose type or fingerprint differs, such as announcements from other
 * senders.
 */
package xyz.cytano.transfer.companion

import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.net.DatagramPacket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.MulticastSocket
import java.net.NetworkInterface

/** Discovery as a second device on the loopback interface sees it. */
@RunWith(RobolectricTestRunner::class)
class DiscoveryTest {
    private lateinit var phone: AppDriver
    private val group = InetAddress.getByName("224.0.0.167")
    private val lo = NetworkInterface.getByName("lo")
    private val peer = MulticastSocket(53317).apply {
        joinGroup(InetSocketAddress(group, 53317), lo)
        networkInterface = lo
        // After five silent seconds receive throws, which fails the test instead of blocking it.
        soTimeout = 5_000
    }

    @After
    fun finish() {
        // The peer socket and the app's server and multicast socket are all closed here, because
        // the port and group would otherwise still be held by the next test.
        peer.close()
        phone.finish()
    }

    private fun receive(type: String): JSONObject {
        val buffer = ByteArray(4096)
        while (true) {
            val packet = DatagramPacket(buffer, buffer.size)
            peer.receive(packet)
            val json = JSONObject(String(packet.data, 0, packet.length))
            // fields left at their defaults are left out: type "announcement", port 53317
            if (json.optString("type", "announcement") == type && json.getString("fingerprint") == phone.app.certificateManager.fingerprint) return json
        }
    }

    @Test
    fun announcesThePhoneAndListsOtherDevices() {
        phone = AppDriver()
        phone.startServer()
        val announced = receive("announcement")
        assertEquals(phone.app.deviceAlias, announced.getString("alias"))
        // The port is read with its default because the phone leaves out fields that keep their
        // default values.
        assertEquals(phone.app.actualPort, announced.optInt("port", 53317))

        val other = """{"type":"announcement","alias":"Other Mac","deviceModel":"Mac14,2","platform":"macOS","fingerprint":"AA:BB","port":53400}"""
        // The JSON is all ASCII, so its character count equals its byte count.
        peer.send(DatagramPacket(other.toByteArray(), other.length, group, 53317))
        // awaitUntil keeps running the main looper in real time while the phone's own threads
        // receive the packet.
        phone.awaitUntil("the other device in the list") { phone.vm.discoveredDevices.any { it.alias == "Other Mac" && it.port == 53400 } }

        phone.tap("Stop")
        // Stopping the server from the screen must send a goodbye with the phone's fingerprint.
        receive("goodbye")
    }
}
