/*
 * Hands log export to AppLogger along with FileServer's context property.
 */
package xyz.cytano.transfer.companion.server

import xyz.cytano.transfer.companion.util.AppLogger

internal suspend fun FileServer.createLogZip() = AppLogger.exportLogs(context)
