/*
 * Serves a JPEG thumbnail for a path named in the query string. It returns early when the
 * mutual-TLS check or the path allowance check fails. Generation runs on the IO dispatcher, and a
 * null result becomes a 415 response.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import xyz.cytano.transfer.companion.model.ErrorResponse

internal suspend fun FileServer.respondThumbnail(context: PipelineContext<Unit, ApplicationCall>) {
    val call = context.context
    if (!requireMutualTLS(call)) return

    val rawPath = call.request.queryParameters["path"] ?: run {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("invalid_request", "path parameter required"))
        return
    }
    // A missing or non-numeric size falls back to 128, so size=abc gives 128.
    val size = call.request.queryParameters["size"]?.toIntOrNull() ?: 128

    // The check runs on the raw query string before any File is built from it.
    if (!requireAllowedPath(call, rawPath)) return
    val realFile = File(rawPath)

    // Directories land here too, since isFile is false for them.
    if (!realFile.exists() || !realFile.isFile) {
        call.response.status(HttpStatusCode.NotFound); call.respond(ErrorResponse("not_found", "File not found")); return
    }

    val thumb = withContext(Dispatchers.IO) { generateThumbnail(realFile, size) }
    if (thumb != null) {
        call.respondBytes(thumb, ContentType.Image.JPEG)
    } else {
        call.response.status(HttpStatusCode.UnsupportedMediaType)
        call.respond(ErrorResponse("unsupported", "Cannot generate thumbnail for this file type"))
    }
}
