/*
 * Serializable rename result holding a status string plus the path before and after renaming.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class RenameResponse(val status: String, val oldPath: String, val newPath: String)
