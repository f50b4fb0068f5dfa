/*
 * Lets a mutually authenticated peer offer a list of files, then keeps the HTTP call open while
 * the user decides. The request is parked in pendingSendRequests under a random id, and a
 * SendRequested event is raised. The loop below only reads that map, so the decision must be
 * written into the entry from elsewhere. An accepted request becomes a TransferSession in
 * activeSessions, and its id is sent back as the sessionId.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.delay
import xyz.cytano.transfer.companion.model.FileUploadStatus
import xyz.cytano.transfer.companion.model.SendRequest
import xyz.cytano.transfer.companion.model.SendRequestResponse
import java.util.UUID
import kotlin.reflect.typeOf

/**
 * Handles a send request: a peer asks the receiver to accept a manifest of
 * files. Gated on mTLS.
 *
 * Parks the request in `pendingSendRequests` and polls every 500 ms, for up
 * to 30 seconds, until the user accepts or declines it. On acceptance a
 * [FileServer.TransferSession] with a token per file is created.
 */

internal suspend fun FileServer.handleSendRequest(context: PipelineContext<Unit, ApplicationCall>) {
    val call = context.context
    // The handler stops here when requireMutualTLS reports false.
    if (!requireMutualTLS(call)) return

    val request = call.receiveNullable<SendRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<SendRequest>())

    val requestId = UUID.randomUUID().toString()
    // A missing certificate fingerprint becomes an empty string; when the trust store has no
    // match, the alias shown is "Unknown".
    val senderFingerprint = extractClientFingerprint(call).orEmpty()
    val senderDevice = trustStore.getByFingerprint(senderFingerprint)
    val senderAlias = senderDevice?.alias ?: "Unknown"

    val pending = FileServer.PendingSendRequest(
        sessionId = requestId,
        files = request.files,
        senderFingerprint = senderFingerprint,
        accepted = null
    )
    pendingSendRequests[requestId] = pending

    onEvent(
        FileServer.ServerEvent.SendRequested(
            sessionId = requestId,
            alias = senderAlias,
            fileCount = request.files.size
        )
    )

    // The timeout check comes before each read, so the entry is checked at 0, 500 ms and so on up
    // to 29 500 ms, 60 reads in all, and the call gives up when waitedMs reaches 30 000.
    var waitedMs = 0
    while (true) {
        if (waitedMs >= 30_000) {
            pendingSendRequests.remove(requestId)
            call.respond(
                SendRequestResponse(
                    accepted = false,
                    reason = "Request timed out"
                )
            )
            return
        }
        val entry = pendingSendRequests[requestId]
        // A null decision, or an entry that has vanished from the map, keeps the loop waiting
        // until the timeout.
        if (entry?.accepted != null) {
            if (entry.accepted == true) {
                val fileTokenMap = mutableMapOf<String, String>()
                val fileStatuses = mutableMapOf<String, FileUploadStatus>()

                // Each fileId gets its own random token, and the same token goes both into the
                // session's map and into the response, so the peer learns the token for every
                // file.
                for ((fileId, _) in request.files) {
                    val token = UUID.randomUUID().toString()
                    fileTokenMap[fileId] = token
                    fileStatuses[fileId] = FileUploadStatus(status = "accepted", token = token)
                }

                // The session is stored under requestId, the same value returned to the peer as
                // sessionId.
                activeSessions[requestId] = FileServer.TransferSession(
                    sessionId = requestId,
                    files = request.files,
                    tokens = fileTokenMap
                )

                call.respond(
                    SendRequestResponse(
                        accepted = true,
                        sessionId = requestId,
                        files = fileStatuses
                    )
                )
            } else {
                call.respond(
                    SendRequestResponse(
                        accepted = false,
                        reason = "User declined"
                    )
                )
            }
            break
        }
        // delay suspends the coroutine and does not block a thread while it waits.
        delay(500L)
        waitedMs += 500
    }
    // Accepted and declined requests both leave the loop by break and are cleared here; the
    // timeout path clears its own entry before it returns.
    pendingSendRequests.remove(requestId)
}
