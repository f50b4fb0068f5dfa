/*
 * Handles an unpair request by taking the caller's client-certificate fingerprint, removing it
 * from the server's trust store, and then reporting the change through the server's event
 * callback.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import xyz.cytano.transfer.companion.model.ErrorResponse
import xyz.cytano.transfer.companion.model.StatusResponse

/** Remove the currently authenticated client from the trust store + emit event. */
internal suspend fun PipelineContext<Unit, ApplicationCall>.unpairDevice(server: FileServer) {
	// A request without a client-certificate fingerprint gets a 401 before the trust store is
	// touched.
	val clientFingerprint = server.extractClientFingerprint(call)
		?: return call.respond(HttpStatusCode.Unauthorized, ErrorResponse("unauthorized", "Client certificate required (mTLS)"))
	server.trustStore.removeTrustedDevice(clientFingerprint)
	server.onEvent(FileServer.ServerEvent.DeviceUnpaired(fingerprint = clientFingerprint))
	call.respond(StatusResponse("unpaired"))
}
