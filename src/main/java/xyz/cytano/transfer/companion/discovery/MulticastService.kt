/*
 * Holds a serializable record announcing this device, where only alias and deviceModel lack
 * defaults.
 */
package xyz.cytano.transfer.companion.discovery

import kotlinx.serialization.Serializable
import xyz.cytano.transfer.companion.server.DEFAULT_PORT

class MulticastService {

    /**
     * The annotation lets kotlinx.serialization encode and decode the record; the announcement
     * must be built with an alias and a deviceModel.
     */
    @Serializable
    data class DeviceAnnouncement(
        val type: String = "announcement",
        val alias: String,
        val deviceModel: String,
        val deviceType: String = "mobile",
        val platform: String = "android",
        val fingerprint: String = "",
        val port: Int = DEFAULT_PORT,
        val protocol: String = "https",
        val version: String = "2.0",
        val features: List<String> = listOf("wifi", "resume"),
        val addresses: List<String> = emptyList()
    )
}
