/*
 * Pairing reply: status is required, and every other field decodes to null when absent.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class PairRequestResponse(
    val status: String,
    val message: String? = null,
    val pin: String? = null,
    val fingerprint: String? = null,
    val expiresIn: Int? = null
)
