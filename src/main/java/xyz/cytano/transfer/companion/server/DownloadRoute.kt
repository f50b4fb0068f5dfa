/*
 * Sends a file as an attachment after the mutual TLS and allowed-path checks. Without a download
 * session the route works in single-file mode, raising FileProgress before the send and FileSent
 * after it. With a session it runs a stall probe and raises SendBatchProgress with the session's
 * running byte total and the file's index. Calls to transferStarted and transferEnded bracket the
 * send, even when it fails.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.http.ContentDisposition
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.util.pipeline.PipelineContext
import xyz.cytano.transfer.companion.model.ErrorResponse
import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.CategoryLogger
import java.io.File

/** Serves the file named by the filePath parameter as an attachment. */
internal suspend fun handleDownload(
    server: FileServer,
    context: PipelineContext<Unit, ApplicationCall>,
) {
    val call = context.call
    if (!server.requireMutualTLS(call)) return
    // All path segments are joined with slashes, and the result is null only when the parameter is
    // absent.
    val filePath = call.parameters.getAll("filePath")?.joinToString("/")
    if (filePath == null) {
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(ErrorResponse("invalid_request", "File path required"))
        return
    }
    // The routing has already decoded each segment once, so the check sees the real path.
    if (!server.requireAllowedPath(call, filePath)) return
    val file = File(filePath)
    if (!file.exists() || !file.isFile) {
        CategoryLogger.warn(AppLogger.server, "Download: file not found: $filePath")
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse("not_found", "File not found"))
        return
    }
    val session = server.downloadSession.get()
    if (session == null) {
        CategoryLogger.info(AppLogger.server, "Download: ${file.name} (${file.length()} bytes)")
        server.onEvent(FileServer.ServerEvent.FileProgress(file.name, 0, file.length(), true))
    }
    server.transferStarted()
    val stallJob = if (session != null) {
        server.launchStallProbe("DL ${file.name} ${call.request.headers["Range"] ?: "full"}")
    } else null
    try {
        try {
            call.response.header(HttpHeaders.ContentDisposition, ContentDisposition.Attachment.withParameter(ContentDisposition.Parameters.FileName, file.name).toString())
            call.respondFile(file)
            if (session != null) {
                // Adds only the bytes covered by the Range header, so a partial request grows the
                // total by its slice, not by the whole file.
                val sentBytes = session.bytesServed.addAndGet(
                    server.servedBytesForRange(call.request.headers["Range"], file.length())
                )
                // The index returned by noteFile goes into the progress event next to fileCount.
                val fileIndex = session.noteFile(filePath)
                server.onEvent(FileServer.ServerEvent.SendBatchProgress(
                    file.name,
                    sentBytes,
                    session.totalBytes,
                    fileIndex,
                    session.fileCount,
                    server.servedEndForRange(call.request.headers["Range"], file.length()),
                    file.length(),
                ))
            }
        } catch (e: Throwable) {
            // Send errors are logged and swallowed, and the finally block still runs.
            CategoryLogger.warn(AppLogger.server, "Download error: ${file.name} (${e.message})")
        }
    } finally {
        // The probe is cancelled before transferEnded, so it stops whatever the outcome.
        stallJob?.cancel()
        server.transferEnded()
        // Only emit FileSent for single-file mode.
        if (session == null) server.onEvent(FileServer.ServerEvent.FileSent(file.name))
    }
}
