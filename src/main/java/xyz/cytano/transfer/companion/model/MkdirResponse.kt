/*
 * Serializable message carrying a status string and a path together.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class MkdirResponse(
    val status: String,
    val path: String
)
