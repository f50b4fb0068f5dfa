/*
 * Computes a file's SHA-256 from 64 KiB reads and returns it as 64 lowercase hex characters.
 */
package xyz.cytano.transfer.companion.server

import java.io.File
import java.io.FileInputStream
import java.security.MessageDigest

internal fun sha256Hex(targetFile: File): String {
    val digest = MessageDigest.getInstance("SHA-256")
    FileInputStream(targetFile).use { input ->
        val buffer = ByteArray(65_536)
        var read: Int
        // read returns -1 at end of stream, which ends the loop.
        while (input.read(buffer).also { read = it } > 0) digest.update(buffer, 0, read)
    }
    return digest.digest().joinToString("") { "%02x".format(it) }
}
