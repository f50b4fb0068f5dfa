/*
 * Serializable pairing-request payload; deviceId may be left out of the input and then decodes to
 * an empty string.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class PairRequest(
    val fingerprint: String,
    val alias: String,
    val deviceModel: String,
    val platform: String,
    val deviceId: String = ""
)
