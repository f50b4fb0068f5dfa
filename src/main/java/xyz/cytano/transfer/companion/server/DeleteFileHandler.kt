/*
 * Deletes the file or whole directory tree named by the path query parameter, but only after the
 * mutual TLS check and the allowed-path check pass. Each failure ends the request with an
 * ErrorResponse and its own status: 400 when path is missing, 404 when nothing exists there, 403
 * for the two storage roots, and 500 when deletion fails.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

import java.io.File

import xyz.cytano.transfer.companion.model.ErrorResponse
import xyz.cytano.transfer.companion.model.StatusResponse
import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.CategoryLogger

/**
 * Deletes a file or directory at the given path.
 */
internal suspend fun FileServer.handleDeleteFile(ctx: PipelineContext<Unit, ApplicationCall>) {
    with(ctx) {
        if (!requireMutualTLS(call)) return
        val path = call.request.queryParameters["path"]
            ?: return call.respond(
                HttpStatusCode.BadRequest,
                ErrorResponse("invalid_request", "Missing path query parameter")
            )
        if (!requireAllowedPath(call, path)) return@with

        val file = File(path)
        if (!file.exists()) {
            return@with call.respond(
                HttpStatusCode.NotFound,
                ErrorResponse("not_found", "File not found: $path")
            )
        }

        // Don't allow deleting the storage root directories themselves
        val blockedPaths = listOf(
            "/storage/emulated/0/Download",
            "/storage/emulated/0"
        )
        // Only the exact root paths are blocked, and canonicalPath drops a trailing slash and
        // resolves "." and "..". A child such as /storage/emulated/0/Download/a.txt passes this check.
        if (blockedPaths.any { file.canonicalPath == it }) {
            return@with call.respond(
                HttpStatusCode.Forbidden,
                ErrorResponse("forbidden", "Cannot delete root directory")
            )
        }

        // deleteRecursively can return false after removing part of the tree, so a 500 may still
        // leave some files deleted.
        val deleted = if (file.isDirectory) file.deleteRecursively() else file.delete()

        if (deleted) {
            CategoryLogger.info(AppLogger.server, "Deleted: ${file.absolutePath}")
            call.respond(StatusResponse("deleted"))
        } else {
            call.respond(
                HttpStatusCode.InternalServerError,
                ErrorResponse("delete_failed", "Could not delete: $path")
            )
        }
    }
}
