/*
 * Creates a directory at a path the client sends, including any missing parent directories, after
 * the mutual-TLS and allowed-path checks. The response says whether the directory was created or
 * already existed, and gives its absolute path.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import java.io.File
import kotlin.reflect.typeOf
import xyz.cytano.transfer.companion.model.ErrorResponse
import xyz.cytano.transfer.companion.model.MkdirRequest
import xyz.cytano.transfer.companion.model.MkdirResponse

internal suspend fun PipelineContext<Unit, ApplicationCall>.mkdirRoute(server: FileServer) {
	if (!server.requireMutualTLS(call)) return
	// A null body raises the same exception type that Ktor uses for a body it cannot convert.
	val req = call.receiveNullable<MkdirRequest>()
		?: throw CannotTransformContentToTypeException(typeOf<MkdirRequest>())
	if (!server.requireAllowedPath(call, req.path)) return
	val target = File(req.path)
	// Any existing entry, even a regular file, gives status "exists", and mkdirs is never called.
	if (target.exists()) {
		call.respond(MkdirResponse(status = "exists", path = target.absolutePath))
		return
	}
	// When mkdirs returns false, the client gets a 500 with the requested path.
	val created = target.mkdirs()
	if (!created) {
		call.response.status(HttpStatusCode.InternalServerError)
		call.respond(ErrorResponse("mkdir_failed", "Could not create directory: ${req.path}"))
		return
	}
	call.respond(MkdirResponse(status = "created", path = target.absolutePath))
}
