/*
 * Awaits a deferred approval from within a coroutine scope.
 */
package xyz.cytano.transfer.companion.server

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

/** Suspends until the pending approval is decided and returns its result. */
internal suspend fun <T> CoroutineScope.acceptedApprovalWait(approval: Deferred<T>): T {
    // If the deferred failed or was cancelled, await rethrows that exception here.
    return approval.await()
}
