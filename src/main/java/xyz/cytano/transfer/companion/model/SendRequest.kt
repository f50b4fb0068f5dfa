/*
 * Serializable request mapping string keys to per-file upload requests, sent together with one
 * fingerprint string.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class SendRequest(
    val files: Map<String, FileUploadRequest>,
    val fingerprint: String
)
