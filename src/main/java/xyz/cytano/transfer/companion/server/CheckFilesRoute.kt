/*
 * For each relative path under an allowed base directory, reports whether a regular file exists
 * there and, if so, its size and modified time. Results are keyed by the relative path exactly as
 * sent, so duplicate entries collapse into one.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.application.call
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import java.io.File
import kotlin.reflect.typeOf
import xyz.cytano.transfer.companion.model.CheckFilesRequest
import xyz.cytano.transfer.companion.model.CheckFilesResponse
import xyz.cytano.transfer.companion.model.FileExistsInfo

internal suspend fun PipelineContext<Unit, ApplicationCall>.checkFiles(server: FileServer) {
	if (!server.requireMutualTLS(call)) return
	val request = call.receiveNullable<CheckFilesRequest>()
		?: throw CannotTransformContentToTypeException(typeOf<CheckFilesRequest>())
	if (!server.requireAllowedPath(call, request.basePath)) return

	val base = File(request.basePath)
	// The base is made canonical once, so each target's canonical path can be checked against it
	// by prefix.
	val basePath = base.canonicalFile.toPath()
	val results = mutableMapOf<String, FileExistsInfo>()
	for (rel in request.relativePaths) {
		val target = File(base, rel)
		// Entries whose canonical path leaves the base, such as "../x", are reported as not
		// existing, just like missing files or directories.
		results[rel] = if (isWithinBase(basePath, target) && target.exists() && target.isFile) {
			FileExistsInfo(exists = true, size = target.length(), lastModified = target.lastModified())
		} else {
			FileExistsInfo(exists = false)
		}
	}
	call.respond(CheckFilesResponse(results))
}

/**
 * startsWith compares whole path components, so /data/base2 does not count as inside /data/base.
 */
private fun isWithinBase(basePath: java.nio.file.Path, target: File): Boolean =
	target.canonicalFile.toPath().startsWith(basePath)
