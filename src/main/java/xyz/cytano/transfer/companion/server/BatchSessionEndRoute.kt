/*
 * Ends an upload batch on a mutually authenticated call: the body's completed flag is logged,
 * passed on as a ReceiveBatchEnded event, and answered with an ok status.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.reflect.typeInfo
import xyz.cytano.transfer.companion.model.BatchSessionEndRequest
import xyz.cytano.transfer.companion.model.StatusResponse
import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.CategoryLogger

/** Marks the end of an upload session. */
internal suspend fun handleBatchSessionEnd(
    server: FileServer,
    context: PipelineContext<Unit, ApplicationCall>,
) {
    val call = context.call
    // If the mutual TLS check fails, nothing is read or raised.
    if (!server.requireMutualTLS(call)) return
    // A null body throws the same exception as unconvertible content, so both fail alike.
    val end = call.receiveNullable<BatchSessionEndRequest>() ?: throw CannotTransformContentToTypeException(typeInfo<BatchSessionEndRequest>().kotlinType!!)
    CategoryLogger.info(AppLogger.server, "Upload session end (completed=${end.completed})")
    server.onEvent(FileServer.ServerEvent.ReceiveBatchEnded(end.completed))
    call.respond(StatusResponse("ok"))
}
