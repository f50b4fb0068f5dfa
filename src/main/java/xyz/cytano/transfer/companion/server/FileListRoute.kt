/*
 * Serves a directory listing once the caller passes the mutual-TLS check and the path passes the
 * allowed-path check. The listing itself comes from the server.
 */
package xyz.cytano.transfer.companion.server

import android.os.Environment
import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.util.pipeline.PipelineContext

/**
 * Responds with the listing of the directory given by the `path` query
 * parameter. `path` defaults to the device Downloads directory when omitted.
 */
internal suspend fun PipelineContext<Unit, ApplicationCall>.listFiles(server: FileServer) {
	if (!server.requireMutualTLS(call)) return
	val path = call.request.queryParameters["path"]
		?: @Suppress("DEPRECATION") Environment.getExternalStoragePublicDirectory(
			Environment.DIRECTORY_DOWNLOADS
		).absolutePath
	// The default Downloads path is not exempt, because it also goes through the allowed-path
	// check.
	if (!server.requireAllowedPath(call, path)) return
	server.respondFileList(call, path)
}
