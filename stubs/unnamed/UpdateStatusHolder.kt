/*
 * Stand-in for the maker's updater library, whose release server can't be had here. It declares
 * only what UpdateBadge.kt uses. Nothing has been checked at first (UpdateSnoozed, which the badge
 * shows as "Check for updates"). A check has no release server to ask, so it honestly ends as
 * UpdateError(CHECK): "Unable to check". It never reports an update, and installs nothing.
 */
package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

sealed class UpdateStatus
data object UpdateChecking : UpdateStatus()
class UpdateProgress : UpdateStatus()
data object UpdateInstalled : UpdateStatus()
class UpdateAvailable : UpdateStatus()
class AvailableNoticeResult : UpdateStatus()
data object UpdateNone : UpdateStatus()
class UpdateError(val checkType: UpdateCheckType) : UpdateStatus()
data object UpdateSnoozed : UpdateStatus()

enum class UpdateState { None, UpToDate, Available, UnableToCheck, UpdateFailed }

enum class UpdateCheckType { CHECK, UPDATE }

class UpdateStatusHolder {
    private val mutableStatus = MutableStateFlow<UpdateStatus>(UpdateSnoozed)
    val status: StateFlow<UpdateStatus> = mutableStatus

    fun checkForUpdates(channel: String) {
        mutableStatus.value = UpdateChecking
        // Ends on the next main-loop turn, so the badge shows "Checking…" first.
        CoroutineScope(Dispatchers.Main).launch { mutableStatus.value = UpdateError(UpdateCheckType.CHECK) }
    }
}
