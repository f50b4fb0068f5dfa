/*
 * Runs the pairing handshake for a peer that presents an mTLS client certificate, checking that
 * the fingerprint in the body is the certificate's own before the trust store or the PIN manager
 * is touched. Each check that fails sends a PairRequestResponse with its own status and returns at
 * once. The checks run in a fixed order: certificate present, fingerprints equal, this
 * certificate's old trust entry for the deviceId removed, already-trusted shortcut, then PIN
 * generation. Only the last step raises a PairRequested event, and that event carries the same PIN
 * that the response returns.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import xyz.cytano.transfer.companion.model.PairRequest
import xyz.cytano.transfer.companion.model.PairRequestResponse
import xyz.cytano.transfer.companion.security.PinManager
import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.info
import xyz.cytano.transfer.companion.util.warn
import kotlin.reflect.typeOf

/**
 * Handles a pair request.
 *
 * Creates a PIN and surfaces it through the UI event stream. An mTLS
 * client cert is required so the PIN is bound to the actual TLS channel.
 * The fingerprint in the body MUST match the mTLS client cert fingerprint.
 *
 * Re-pairing from a device with the same deviceId and certificate drops the
 * old trust entry first. An entry of another certificate is replaced only
 * when the new pairing is approved.
 */

internal suspend fun FileServer.handlePairRequest(context: PipelineContext<Unit, ApplicationCall>) {
    val call = context.context
    // A null body becomes a content-transform exception rather than a pair attempt with no data.
    val request = call.receiveNullable<PairRequest>()
        ?: throw CannotTransformContentToTypeException(typeOf<PairRequest>())

    val clientFingerprint = extractClientFingerprint(call)
    // With no client certificate there is no channel fingerprint to bind the PIN to, so the
    // request is refused with 401 before any state changes.
    if (clientFingerprint == null) {
        AppLogger.security.warn("Pair-request without client certificate (mTLS required for SAS)")
        call.response.status(HttpStatusCode.Unauthorized)
        call.respond(
            PairRequestResponse(
                status = "no_client_cert",
                message = "Client certificate required for secure pairing"
            )
        )
        return
    }

    // The device identity is taken from the TLS handshake, not from what the body claims, so the
    // two must agree exactly; the log keeps only the first 20 characters of each.
    if (request.fingerprint != clientFingerprint) {
        AppLogger.security.warn(
            "Pair-request fingerprint mismatch — body=${request.fingerprint.take(20)}... " +
                "mTLS=${clientFingerprint.take(20)}..."
        )
        call.response.status(HttpStatusCode.BadRequest)
        call.respond(
            PairRequestResponse(
                status = "fingerprint_mismatch",
                message = "Client certificate does not match declared fingerprint"
            )
        )
        return
    }

    // An empty deviceId skips this lookup, so such a device can never replace an earlier trust
    // entry here. Only the device's own certificate may drop its entry before PIN and approval.
    if (request.deviceId.isNotEmpty()) {
        val existingDevice = trustStore.getByDeviceId(request.deviceId)
        if (existingDevice != null && existingDevice.fingerprint == clientFingerprint) {
            AppLogger.security.info(
                "Re-pairing: device ${request.alias} (${request.deviceId.take(8)}...) — dropping old trust"
            )
            // The old entry is removed by its stored fingerprint, which equals the new one, so the
            // isTrusted check below then fails and a fresh PIN is issued.
            trustStore.removeTrustedDevice(existingDevice.fingerprint)
        }
    }

    // Reached as trusted only when the certificate's entry has another deviceId, for example when
    // the deviceId is empty; no PIN is created.
    if (trustStore.isTrusted(request.fingerprint)) {
        trustStore.updateLastSeen(request.fingerprint)
        call.respond(
            PairRequestResponse(
                status = "already_paired",
                message = "Device is already trusted",
                fingerprint = certificateManager.fingerprint
            )
        )
        return
    }

    // The PIN is derived from both the client's and this server's fingerprints; null means
    // pinManager refuses, and the response reports a lockout with 429.
    val pin = pinManager.generatePin(clientFingerprint, certificateManager.fingerprint)
    if (pin == null) {
        call.response.status(HttpStatusCode.TooManyRequests)
        call.respond(
            PairRequestResponse(
                status = "locked_out",
                message = "Too many failed attempts. Try again later."
            )
        )
        return
    }

    onEvent(FileServer.ServerEvent.PairRequested(request.alias, request.fingerprint, pin))

    // expiresInSeconds is the fixed value sent to the client; this handler does not enforce it.
    call.respond(
        PairRequestResponse(
            status = "pending",
            message = "Verify the PIN matches on both devices",
            pin = pin,
            expiresIn = PinManager.PIN_VALIDITY_SECONDS.toInt()
        )
    )
}
