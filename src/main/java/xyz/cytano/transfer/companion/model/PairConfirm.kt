/*
 * Serializable message with a PIN, fingerprint and device details; deviceId may be omitted when
 * decoding.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class PairConfirm(
    val pin: String,
    val fingerprint: String,
    val alias: String,
    val deviceModel: String,
    val platform: String,
    val deviceId: String = ""
)
