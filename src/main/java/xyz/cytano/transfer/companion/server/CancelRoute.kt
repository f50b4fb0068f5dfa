/*
 * Handles a cancel call: once the mutual-TLS check passes, it reads a CancelRequest and removes
 * that session from the server's active sessions, replying with a status or a not-found error.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import io.ktor.util.reflect.typeInfo
import xyz.cytano.transfer.companion.model.CancelRequest
import xyz.cytano.transfer.companion.model.ErrorResponse
import xyz.cytano.transfer.companion.model.StatusResponse

internal suspend fun PipelineContext<Unit, ApplicationCall>.handleCancel(
    server: FileServer,
) {
    // Stops before reading the body when the mutual-TLS check fails.
    if (!server.requireMutualTLS(call)) return

    val cancelRequest = call.receiveNullable<CancelRequest>()
        ?: throw CannotTransformContentToTypeException(typeInfo<CancelRequest>().kotlinType!!)

    // Remove returns the prior entry, so cancelling the same id twice takes the not-found branch.
    val removed = server.activeSessions.remove(cancelRequest.sessionId)
    if (removed != null) {
        call.respond(StatusResponse("cancelled"))
    } else {
        // The status is set before respond, so the error body goes out as 404.
        call.response.status(HttpStatusCode.NotFound)
        call.respond(ErrorResponse("not_found", "Session not found"))
    }
}
