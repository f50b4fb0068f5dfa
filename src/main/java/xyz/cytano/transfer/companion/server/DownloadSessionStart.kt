/*
 * Opens a send batch: after the mutual-TLS check it reads the declared file count and byte total,
 * stores them as the current downloadSession, logs them and raises SendBatchStarted before
 * replying ok.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import xyz.cytano.transfer.companion.model.BatchSessionRequest
import xyz.cytano.transfer.companion.model.StatusResponse
import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.CategoryLogger

/**
 * Mark the start of a download (send) session.
 */
internal suspend fun FileServer.downloadSessionStart(ctx: PipelineContext<Unit, ApplicationCall>) {
    val call = ctx.context
    if (!requireMutualTLS(call)) return

    val request = call.receive<BatchSessionRequest>()
    // Replaces any session still stored, so a second start without an end just overwrites the
    // counts; downloadSessionEnd clears it.
    downloadSession.set(FileServer.DownloadSession(request.fileCount, request.totalBytes))
    CategoryLogger.info(
        AppLogger.server,
        "Download session start: ${request.fileCount} files, ${request.totalBytes} bytes"
    )
    onEvent(FileServer.ServerEvent.SendBatchStarted(request.fileCount, request.totalBytes))
    call.respond(StatusResponse(status = "ok"))
}
