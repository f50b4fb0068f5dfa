/*
 * Runs one update check: it publishes the checking state, fetches the latest release on another
 * context, and then replaces that state with available, up to date, idle or error, depending on
 * the result.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.withContext

class UpdateCheckLambda(private val owner: UpdateController) : suspend (CoroutineScope) -> Unit {

    override suspend operator fun invoke(scope: CoroutineScope) {
        val state = owner.state
        state.value = UpdateState.UpdateChecking
        try {
            val latest = withContext(hm.d, UpdateWorkLambda(owner, null, 0)) as UpdateResult
            // only versions above 6 are offered as an update
            state.value = if (latest.versionCode > 6L) UpdateState.UpdateAvailable(latest) else UpdateState.UpToDate
        } catch (t: Throwable) {
            // while check warnings are snoozed a failed check stays quiet
            state.value = if (System.currentTimeMillis() < owner.prefs.getLong("check_warning_snooze_until", 0L)) {
                UpdateState.Idle
            } else {
                // Only failures outside the snooze window are shown, tagged as CHECK so they
                // differ from install errors.
                val msg = t.message ?: "update check failed"
                UpdateState.UpdateError(msg, UpdateCheckType.CHECK)
            }
        }
    }
}
