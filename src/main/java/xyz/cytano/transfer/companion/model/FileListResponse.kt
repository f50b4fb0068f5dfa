/*
 * Serializable payload pairing one path string with its list of FileEntry items.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class FileListResponse(
    val path: String,
    val entries: List<FileEntry>,
)
