/*
 * Announces a receive batch: after the mutual-TLS check it reads the declared file count and byte
 * total, logs them and raises ReceiveBatchStarted, then replies ok.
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
 * Mark the start of an upload (receive) session.
 */
internal suspend fun FileServer.uploadSessionStart(ctx: PipelineContext<Unit, ApplicationCall>) {
    val call = ctx.context
    if (!requireMutualTLS(call)) return

    // Unlike the download start, no session state is stored here; the counts reach only the log
    // and the event.
    val request = call.receive<BatchSessionRequest>()
    CategoryLogger.info(
        AppLogger.server,
        "Upload session start: ${request.fileCount} files, ${request.totalBytes} bytes"
    )
    onEvent(FileServer.ServerEvent.ReceiveBatchStarted(request.fileCount, request.totalBytes))
    call.respond(StatusResponse(status = "ok"))
}
