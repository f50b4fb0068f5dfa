/*
 * Opens an upload session by reading the requested file map and giving the session and each file
 * id its own random UUID token. It then stores the session in activeSessions, raises a
 * TransferRequested event with the file count, and returns every file as accepted along with its
 * token.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

import java.util.UUID

import xyz.cytano.transfer.companion.model.FileUploadStatus
import xyz.cytano.transfer.companion.model.PrepareUploadRequest
import xyz.cytano.transfer.companion.model.PrepareUploadResponse

/**
 * Starts a file transfer session, issuing a token for each requested file.
 */
internal suspend fun FileServer.handlePrepareUpload(ctx: PipelineContext<Unit, ApplicationCall>) {
    with(ctx) {
        if (!requireMutualTLS(call)) return
        val request = call.receive<PrepareUploadRequest>()
        val sessionId = UUID.randomUUID().toString()

        val tokens = mutableMapOf<String, String>()
        val responseFiles = mutableMapOf<String, FileUploadStatus>()

        // Every file is accepted. An empty map gives a session with no tokens and a count of zero.
        for (fileId in request.files.keys) {
            val token = UUID.randomUUID().toString()
            tokens[fileId] = token
            responseFiles[fileId] = FileUploadStatus(status = "accepted", token = token)
        }

        // The session is stored before the event and the response are sent.
        activeSessions[sessionId] = FileServer.TransferSession(
            sessionId = sessionId,
            files = request.files,
            tokens = tokens
        )

        onEvent(FileServer.ServerEvent.TransferRequested(sessionId, request.files.size))
        call.respond(PrepareUploadResponse(sessionId = sessionId, files = responseFiles))
    }
}
