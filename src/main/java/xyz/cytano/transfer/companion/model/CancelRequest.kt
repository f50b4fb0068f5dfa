/*
 * Serializable request body holding one required sessionId string; decoding fails if it is
 * missing.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class CancelRequest(
    val sessionId: String,
)
