/*
 * Serializable request body whose only field is a path string.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class MkdirRequest(
    val path: String,
)
