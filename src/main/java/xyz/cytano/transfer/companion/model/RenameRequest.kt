/*
 * Serializable rename request holding an existing path and the new name to apply.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class RenameRequest(val oldPath: String, val newName: String)
