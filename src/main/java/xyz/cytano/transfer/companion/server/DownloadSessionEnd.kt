/*
 * Closes a send batch: after the mutual-TLS check it reads whether the client finished, clears the
 * stored downloadSession, logs the outcome and raises SendBatchEnded with that flag before
 * replying ok.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import xyz.cytano.transfer.companion.model.BatchSessionEndRequest
import xyz.cytano.transfer.companion.model.StatusResponse
import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.CategoryLogger

/**
 * Mark the end of a download (send) session.
 */
internal suspend fun FileServer.downloadSessionEnd(ctx: PipelineContext<Unit, ApplicationCall>) {
    val call = ctx.context
    if (!requireMutualTLS(call)) return

    val request = call.receive<BatchSessionEndRequest>()
    // Cleared whether completed is true or false, so an aborted batch leaves no session stored.
    downloadSession.set(null)
    CategoryLogger.info(
        AppLogger.server,
        "Download session end (completed=${request.completed})"
    )
    onEvent(FileServer.ServerEvent.SendBatchEnded(request.completed))
    call.respond(StatusResponse(status = "ok"))
}
