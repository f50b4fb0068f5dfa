/*
 * Serializable request body with one completed flag, which decodes as false when the field is
 * absent.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class BatchSessionEndRequest(
    val completed: Boolean = false,
)
