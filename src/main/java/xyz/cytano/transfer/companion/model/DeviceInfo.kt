/*
 * Serializable description of a device, where only alias and deviceModel must be supplied.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable
import xyz.cytano.transfer.companion.server.DEFAULT_PORT

/**
 * Every other field falls back to its default, such as port 53317 or trusted false, when a
 * constructor call or decoded payload omits it.
 */
@Serializable
data class DeviceInfo(
    val alias: String,
    val deviceModel: String,
    val deviceType: String = "mobile",
    val platform: String = "android",
    val version: String = "2.0",
    val appVersion: String = "",
    val minClientVersion: String = "",
    val fingerprint: String = "",
    val port: Int = DEFAULT_PORT,
    val protocol: String = "https",
    val features: List<String> = listOf("usb", "wifi"),
    val trusted: Boolean = false,
)
