/*
 * Serializable reply pairing an upload session id with per-file upload statuses keyed by string.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class PrepareUploadResponse(
    val sessionId: String,
    val files: Map<String, FileUploadStatus>
)
