/*
 * Serializable existence result; size and lastModified default to zero when not supplied.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class FileExistsInfo(
    val exists: Boolean,
    val size: Long = 0,
    val lastModified: Long = 0
)
