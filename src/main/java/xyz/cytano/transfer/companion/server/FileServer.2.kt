/*
 * Holds package-level constants for the server: a default port, a minimum client version string,
 * two millisecond timings, and a Ktor attribute key typed to String.
 */
package xyz.cytano.transfer.companion.server

import io.ktor.util.AttributeKey

const val DEFAULT_PORT = 53317

// Minimum client version accepted by this companion build.
const val MIN_CLIENT_VERSION = "0.2.0"

private const val TAG = "FileServer"

// Stall watchdog tuning.
private const val STALL_MS = 10_000L

// Cooldown between stall dumps.
private const val STALL_DUMP_COOLDOWN_MS = 30_000L

// Per-call attribute key for the client fingerprint.
private val clientFingerprintKey = AttributeKey<String>("clientFingerprint")
