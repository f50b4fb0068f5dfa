/*
 * Serializable request body pairing one base path with a list of relative path strings, both
 * required.
 */
package xyz.cytano.transfer.companion.model

import kotlinx.serialization.Serializable

@Serializable
data class CheckFilesRequest(
    val basePath: String,
    val relativePaths: List<String>,
)
