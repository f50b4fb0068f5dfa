/*
 * Serves the pair-confirm endpoint as an extension on FileServer, using its pinManager,
 * trustStore, certificateManager, onEvent callback and the shared pendingApproval slot. A request
 * passes, in order, a client-certificate check, a match between declared and certificate
 * fingerprint, and PIN validation, then waits up to 30 seconds for the phone user's answer. That
 * answer arrives when other code completes the deferred stored in pendingApproval; pairCancelRoute
 * completes it with false. Approval stores the device in the trust store and returns the server's
 * own fingerprint, while every other outcome ends with an error status and a status string.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import java.util.UUID
import xyz.cytano.transfer.companion.model.PairConfirm
import xyz.cytano.transfer.companion.model.PairConfirmResponse
import xyz.cytano.transfer.companion.security.PinManager
import xyz.cytano.transfer.companion.security.TrustStore
import xyz.cytano.transfer.companion.server.FileServer.ServerEvent
import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.CategoryLogger

/**
 * Handles a pair-confirm request.
 *
 * The client sends its alias, fingerprint and PIN.  We validate the PIN, then
 * ask the phone user to approve the pairing via the UI.
 */
internal suspend fun FileServer.pairConfirmRoute(context: PipelineContext<Unit, ApplicationCall>) {
    val call = context.call
    val body = call.receive<PairConfirm>()
    // A null result is treated as a missing client certificate, and every later identity check
    // compares against this value rather than trusting the body alone.
    val clientCertFp = extractClientFingerprint(call)

    // mTLS: client certificate is mandatory.  Reject if absent.
    if (clientCertFp == null) {
        CategoryLogger.warn(AppLogger.security, "Pair-confirm without client certificate (mTLS required)")
        call.response.status(HttpStatusCode.Unauthorized)
        call.respond(PairConfirmResponse(status = "no_client_cert", message = "Client certificate required"))
        return@pairConfirmRoute
    }

    // Verify declared fingerprint matches the mTLS certificate fingerprint.
    // This prevents a client from claiming a different identity than what
    // its TLS certificate actually contains — a trivial identity forgery.
    if (body.fingerprint != clientCertFp) {
        // Only the first 20 characters of each fingerprint go into the log, which is enough to
        // tell the two values apart.
        CategoryLogger.warn(AppLogger.security, "Pair-confirm fingerprint mismatch — body=${body.fingerprint.take(20)}... mTLS=${clientCertFp.take(20)}...")
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            PairConfirmResponse(
                status = "fingerprint_mismatch",
                message = "Client certificate does not match declared fingerprint",
            ),
        )
        return@pairConfirmRoute
    }

    // Validate the PIN (also validates device binding)
    when (val r = pinManager.validatePin(body.pin, clientCertFp)) {
        is PinManager.PinResult.Valid -> { /* proceed to approval */ }
        is PinManager.PinResult.Invalid -> {
            // Each failure branch sets its HTTP status before respond and then returns, so the
            // approval step below is reached only for PinResult.Valid.
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(
                PairConfirmResponse(
                    status = "invalid_pin",
                    remainingAttempts = r.remainingAttempts,
                    message = "Incorrect PIN",
                ),
            )
            return@pairConfirmRoute
        }
        is PinManager.PinResult.Expired -> {
            call.response.status(HttpStatusCode.Gone)
            call.respond(PairConfirmResponse(status = "expired", message = "PIN has expired. Request a new pairing."))
            return@pairConfirmRoute
        }
        is PinManager.PinResult.LockedOut -> {
            // The lockout wait is reported inside the message text, not as a separate field of the
            // response.
            call.response.status(HttpStatusCode.TooManyRequests)
            call.respond(
                PairConfirmResponse(
                    status = "locked_out",
                    message = "Too many failed attempts. Try again in ${r.remainingSeconds}s.",
                ),
            )
            return@pairConfirmRoute
        }
        is PinManager.PinResult.NoPendingPairing -> {
            call.response.status(HttpStatusCode.BadRequest)
            call.respond(PairConfirmResponse(status = "no_pending", message = "No pairing request in progress"))
            return@pairConfirmRoute
        }
        is PinManager.PinResult.WrongDevice -> {
            call.response.status(HttpStatusCode.Forbidden)
            call.respond(PairConfirmResponse(status = "wrong_device", message = "PIN was generated for a different device"))
            return@pairConfirmRoute
        }
    }

    // Ask the phone user for physical confirmation
    val approval = CompletableDeferred<Boolean>()
    // The deferred is stored in the shared field so that code outside this handler, such as the
    // pair-cancel route, can complete it while this coroutine suspends.
    pendingApproval = approval
    // The UI event carries the alias and device model so the user can see which device is asking
    // to pair.
    onEvent(ServerEvent.PairApprovalRequested(body.alias, body.deviceModel))

    val approved =
        try {
            // 30-second timeout — if user doesn't respond, reject
            withTimeout(30_000) {
                // If no answer arrives within 30000 ms, withTimeout cancels the wait and throws
                // TimeoutCancellationException, which is caught below.
                approval.await()
            }
        } catch (_: TimeoutCancellationException) {
            // On timeout the field is cleared and the prompt dismissed, so a late tap has no
            // deferred left to complete.
            pendingApproval = null
            onEvent(ServerEvent.PairApprovalDismissed)
            false
        }

    if (approved) {
        // Persist the trusted device
        val deviceId = if (body.deviceId.isNotEmpty()) body.deviceId else UUID.randomUUID().toString()
        trustStore.addTrustedDevice(
            TrustStore.TrustedDevice(
                deviceId = deviceId,
                alias = body.alias,
                fingerprint = body.fingerprint,
                platform = body.platform,
                pairedAt = System.currentTimeMillis(),
                lastSeen = System.currentTimeMillis(),
            ),
        )
        onEvent(ServerEvent.PairCompleted(body.alias))
        // The response carries the server's certificate fingerprint so the client can record the
        // identity it has just paired with.
        call.respond(PairConfirmResponse(status = "paired", fingerprint = certificateManager.fingerprint))
    } else {
        // A timeout, an explicit refusal and a cancel that completed the deferred with false all
        // end here with the same 403 "rejected" reply.
        onEvent(ServerEvent.PairFailed("rejected"))
        call.response.status(HttpStatusCode.Forbidden)
        call.respond(PairConfirmResponse(status = "rejected", message = "Pairing was rejected by the phone user"))
    }
}
