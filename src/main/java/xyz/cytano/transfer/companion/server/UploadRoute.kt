/*
 * Receives one file of an upload session opened by prepare-upload or an accepted send-request. The
 * Call-phase body cap spares only URIs ending in /upload, so everything but the bytes travels in
 * request headers: session, file id, token, target folder and resume offset. The body is written
 * to "<name>.part" beside the target under that file's lock, appended from the offset when
 * resuming, checked against the declared size and, when one was declared, the sha256, and then
 * renamed into place.
 */
package xyz.cytano.transfer.companion.server

import android.os.Environment
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.response.respond
import io.ktor.util.pipeline.PipelineContext
import java.io.File
import java.io.RandomAccessFile
import java.security.MessageDigest
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import xyz.cytano.transfer.companion.model.ErrorResponse
import xyz.cytano.transfer.companion.model.UploadCompleteResponse
import xyz.cytano.transfer.companion.util.AppLogger
import xyz.cytano.transfer.companion.util.CategoryLogger

const val HEADER_SESSION_ID = "X-Session-Id"
const val HEADER_FILE_ID = "X-File-Id"
const val HEADER_TOKEN = "X-Token"
const val HEADER_TARGET_DIR = "X-Target-Dir"
const val HEADER_RESUME_OFFSET = "X-Resume-Offset"

// Where received files land when the client names no folder.
internal fun defaultReceiveDir(): File =
    File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Transfer")

internal suspend fun FileServer.handleUpload(context: PipelineContext<Unit, ApplicationCall>) {
    val call = context.context
    if (!requireMutualTLS(call)) return
    val headers = call.request.headers
    val sessionId = headers[HEADER_SESSION_ID]
    val fileId = headers[HEADER_FILE_ID]
    if (sessionId == null || fileId == null) {
        call.respond(HttpStatusCode.BadRequest, ErrorResponse("invalid_request", "$HEADER_SESSION_ID and $HEADER_FILE_ID required"))
        return
    }
    val session = activeSessions[sessionId]
    val fileInfo = session?.files?.get(fileId)
    if (session == null || fileInfo == null || session.tokens[fileId] != headers[HEADER_TOKEN]) {
        call.respond(HttpStatusCode.Forbidden, ErrorResponse("invalid_token", "Unknown session, file or token"))
        return
    }
    val target = File(headers[HEADER_TARGET_DIR] ?: defaultReceiveDir().path, fileInfo.fileName)
    if (!requireAllowedPath(call, target.path)) return
    val offset = headers[HEADER_RESUME_OFFSET]?.toLongOrNull() ?: 0L
    target.parentFile?.mkdirs()
    val partFile = File(target.path + ".part")

    transferStarted()
    try {
        partFileLocks.getOrPut(partFile.path) { Mutex() }.withLock {
            // A resume continues from exactly [offset]: bytes past it are dropped, and a part file
            // that holds fewer is refused with its length, so the client can resume from there.
            val held = if (partFile.exists()) partFile.length() else 0L
            if (offset > held) {
                call.respond(HttpStatusCode.Conflict, ErrorResponse("offset_mismatch", "Partial file holds $held bytes"))
                return
            }
            if (offset in 1 until held) RandomAccessFile(partFile, "rw").use { it.setLength(offset) }

            val digest = MessageDigest.getInstance("SHA-256")
            val written = LongArray(1)
            receiveFileUpload(context, offset, partFile, fileInfo, digest, written)
            val total = offset + written[0]
            if (total != fileInfo.size) {
                // A short body keeps its part file for a later resume; a long one is dropped.
                if (total > fileInfo.size) partFile.delete()
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("size_mismatch", "Received $total of ${fileInfo.size} bytes"))
                return
            }
            // The digest saw every byte only when the upload started at 0.
            val sha256 = if (offset == 0L) digest.digest().joinToString("") { "%02x".format(it) } else sha256Hex(partFile)
            if (fileInfo.sha256 != null && !fileInfo.sha256.equals(sha256, ignoreCase = true)) {
                partFile.delete()
                call.respond(HttpStatusCode.BadRequest, ErrorResponse("checksum_mismatch", "sha256 differs for ${fileInfo.fileName}"))
                return
            }
            target.delete()
            if (!partFile.renameTo(target)) {
                call.respond(HttpStatusCode.InternalServerError, ErrorResponse("rename_failed", "Could not store ${target.name}"))
                return
            }
            session.receivedFiles.add(fileId)
            CategoryLogger.info(AppLogger.server, "Received: ${target.absolutePath} ($total bytes)")
            onEvent(FileServer.ServerEvent.FileReceived(fileInfo.fileName, total))
            call.respond(UploadCompleteResponse(fileId = fileId, status = "completed", sha256 = sha256))
        }
    } finally {
        transferEnded()
    }
}
