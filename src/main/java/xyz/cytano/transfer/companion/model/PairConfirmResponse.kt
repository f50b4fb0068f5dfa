/*
 * Serializable reply with a required status; fingerprint, remainingAttempts and message may be
 * absent or null.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class PairConfirmResponse(
    val status: String,
    val fingerprint: String? = null,
    val remainingAttempts: Int? = null,
    val message: String? = null
)
