/*
 * Serializable upload description; sha256 defaults to null, so input may omit it.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class FileUploadRequest(
    val fileName: String,
    val size: Long,
    val mimeType: String,
    val sha256: String? = null,
)
