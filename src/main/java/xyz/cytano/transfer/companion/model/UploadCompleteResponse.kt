/*
 * Serializable upload-completion reply; sha256 defaults to null when the key is absent.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class UploadCompleteResponse(
    val fileId: String,
    val status: String,
    val sha256: String? = null,
)
