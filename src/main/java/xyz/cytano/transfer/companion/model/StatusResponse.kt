/*
 * Serializable reply holding one status string, with no other fields.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class StatusResponse(
    val status: String,
)
