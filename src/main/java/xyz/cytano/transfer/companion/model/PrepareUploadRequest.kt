/*
 * Upload-preparation payload that maps string keys to FileUploadRequest entries.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class PrepareUploadRequest(
    val files: Map<String, FileUploadRequest>
)
