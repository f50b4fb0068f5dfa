/*
 * Serializable response that maps each string key to its own FileExistsInfo entry.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckFilesResponse(
    val files: Map<String, FileExistsInfo>
)
