/*
 * Serves the logs as a ZIP download to a peer that passes requireMutualTLS. The archive is built
 * by createLogZip on Dispatchers.IO. A null result, or a file that is not on disk, gets a 500 with
 * an export_failed body. Otherwise the file is sent with its own name as the attachment filename.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.header
import io.ktor.server.response.respond
import io.ktor.server.response.respondFile
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import xyz.cytano.transfer.companion.model.ErrorResponse
import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.CategoryLogger

/**
 * Export logs as a ZIP file.
 */
internal suspend fun FileServer.exportLogs(ctx: PipelineContext<Unit, ApplicationCall>) {
    val call = ctx.context
    if (!requireMutualTLS(call)) return

    CategoryLogger.info(AppLogger.app, "Log export requested by trusted device")
    val zipFile = withContext(Dispatchers.IO) { createLogZip() }
    if (zipFile == null || !zipFile.exists()) {
        call.respond(
            HttpStatusCode.InternalServerError,
            ErrorResponse("export_failed", "Failed to export logs")
        )
        return
    }
    // Set before respondFile, which sends the response and its headers.
    call.response.header(
        HttpHeaders.ContentDisposition,
        "attachment; filename=\"${zipFile.name}\""
    )
    call.respondFile(zipFile)
}
