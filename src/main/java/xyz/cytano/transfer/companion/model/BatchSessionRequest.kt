/*
 * Serializable request body carrying a file count and a total byte size, both required when
 * decoding.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class BatchSessionRequest(
    val fileCount: Int,
    val totalBytes: Long,
)
