/*
 * Serializable reply to a send request; optional fields default to null when omitted.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class SendRequestResponse(
    val accepted: Boolean,
    val sessionId: String? = null,
    val files: Map<String, FileUploadStatus>? = null,
    val reason: String? = null,
)
