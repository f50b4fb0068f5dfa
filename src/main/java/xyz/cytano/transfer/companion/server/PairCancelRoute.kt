/*
 * Cancels an in-progress pairing by clearing PIN state and completing any waiting approval with
 * false, so a pairConfirmRoute suspended in its 30-second wait moves to its rejected branch.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import xyz.cytano.transfer.companion.model.StatusResponse
import xyz.cytano.transfer.companion.server.FileServer.ServerEvent

/**
 * Handles a pair-cancel request.
 */
internal suspend fun FileServer.pairCancelRoute(context: PipelineContext<Unit, ApplicationCall>) {
    pinManager.cancelPairing()
    pendingApproval?.complete(false)
    pendingApproval = null
    onEvent(ServerEvent.PairCancelled)
    context.call.respond(StatusResponse("cancelled"))
}
