/*
 * Answers a device-info request with the stored device info, marking it trusted only when the
 * caller's fingerprint is in the trust store.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext

/**
 * Returns device information with the caller's trust status.
 */
internal suspend fun FileServer.handleDeviceInfo(ctx: PipelineContext<Unit, ApplicationCall>) {
    with(ctx) {
        val fingerprint = extractClientFingerprint(call)
        val trusted = fingerprint != null && trustStore.isTrusted(fingerprint)

        // The repeated null check lets the compiler smart-cast fingerprint to non-null.
        if (trusted && fingerprint != null) {
            trustStore.updateLastSeen(fingerprint)
        }

        // Sends a copy with trusted set, leaving deviceInfo itself unchanged.
        call.respond(deviceInfo.copy(trusted = trusted))
    }
}
