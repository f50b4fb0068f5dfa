/*
 * Renames a file or folder in place for a mutually authenticated caller. Both the old path and the
 * new one must lie in the allowed directories, and the new name must be a plain name: a name with
 * a slash, or "." or "..", gets 400. A missing source gets 404, a name already taken 409, and a
 * rename the file system refuses 500.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import java.io.File
import xyz.cytano.transfer.companion.model.ErrorResponse
import xyz.cytano.transfer.companion.model.RenameRequest
import xyz.cytano.transfer.companion.model.RenameResponse
import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.CategoryLogger

internal suspend fun FileServer.handleRename(call: ApplicationCall) {
    if (!requireMutualTLS(call)) return
    val request = call.receive<RenameRequest>()
    if (!requireAllowedPath(call, request.oldPath)) return
    val source = File(request.oldPath)
    if (!source.exists()) {
        call.respond(HttpStatusCode.NotFound, ErrorResponse("not_found", "File not found: ${request.oldPath}"))
        return
    }
    val name = request.newName
    if (name.isEmpty() || name == "." || name == ".." || name.contains('/')) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("invalid_name", "Not a valid file name: $name"))
        return
    }
    val target = File(source.absoluteFile.parentFile, name)
    if (!requireAllowedPath(call, target.path)) return
    if (target.exists()) {
        call.respond(HttpStatusCode.Conflict, ErrorResponse("exists", "A file named $name already exists"))
        return
    }
    if (!source.renameTo(target)) {
        call.respond(HttpStatusCode.InternalServerError, ErrorResponse("rename_failed", "Could not rename: ${request.oldPath}"))
        return
    }
    CategoryLogger.info(AppLogger.server, "Renamed: ${source.absolutePath} -> ${target.absolutePath}")
    call.respond(RenameResponse(status = "renamed", oldPath = source.absolutePath, newPath = target.absolutePath))
}
