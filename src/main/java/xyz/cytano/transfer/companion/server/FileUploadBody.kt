/*
 * Streams an upload body into a partial file, appending when a resume offset is given and the file
 * already exists, and truncating it otherwise. Each chunk goes to disk, into the caller's digest
 * and onto a shared one-element counter, so the caller can read the hash and byte count after
 * return. Progress events, limited by wall-clock time, report offset plus new bytes against the
 * declared size.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.server.application.ApplicationCall
import io.ktor.server.plugins.CannotTransformContentToTypeException
import io.ktor.server.request.receiveNullable
import io.ktor.util.pipeline.PipelineContext
import io.ktor.utils.io.ByteReadChannel
import io.ktor.utils.io.readAvailable
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import kotlin.reflect.typeOf
import xyz.cytano.transfer.companion.model.FileUploadRequest
import xyz.cytano.transfer.companion.util.CategoryLogger
import xyz.cytano.transfer.companion.util.AppLogger

internal suspend fun FileServer.receiveFileUpload(
    context: PipelineContext<Unit, ApplicationCall>,
    resumeOffset: Long,
    partFile: File,
    fileInfo: FileUploadRequest,
    digest: MessageDigest,
    bytesWritten: LongArray,
) {
    // A missing body fails as a content conversion error instead of being treated as an empty
    // upload.
    val input = context.context.receiveNullable<ByteReadChannel>()
        ?: throw CannotTransformContentToTypeException(typeOf<ByteReadChannel>())

    if (resumeOffset > 0 && partFile.exists()) {
        CategoryLogger.info(AppLogger.server, "Resuming upload at offset $resumeOffset for ${fileInfo.fileName}")
    }

    // Append to the existing partial file when resuming, otherwise start over
    FileOutputStream(partFile, resumeOffset > 0 && partFile.exists()).use { output ->
        val buffer = ByteArray(65_536)
        // Starting at zero means the first chunk always emits a progress event.
        var lastProgressTime = 0L
        while (!input.isClosedForRead) {
            val read = input.readAvailable(buffer)
            if (read > 0) {
                output.write(buffer, 0, read)
                digest.update(buffer, 0, read)
                // The count lives in a caller-owned array, so it stays readable even if the stream
                // throws partway through.
                bytesWritten[0] += read
                val now = System.currentTimeMillis()
                // Throttle progress events to one every 150 ms
                if (now - lastProgressTime >= 150) {
                    // The position adds resumeOffset: resuming at 1000 and then writing 500 bytes
                    // reports 1500 of fileInfo.size.
                    onEvent(
                        FileServer.ServerEvent.FileProgress(
                            fileInfo.fileName,
                            resumeOffset + bytesWritten[0],
                            fileInfo.size,
                            false,
                        ),
                    )
                    lastProgressTime = now
                }
            }
        }
    }
}
