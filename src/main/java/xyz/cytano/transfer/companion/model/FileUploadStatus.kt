/*
 * Serializable status string with optional token and reason, each null unless supplied.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class FileUploadStatus(
    val status: String,
    val token: String? = null,
    val reason: String? = null,
)
