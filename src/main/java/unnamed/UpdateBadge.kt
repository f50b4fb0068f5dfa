/*
 * Renders a pill-shaped header badge that reflects the update status published by
 * UpdateStatusHolder and runs a matching action when tapped. UpdateStatusBadge collects the status
 * flow and maps each event to a model. Busy events get a spinner and a click that does nothing.
 * Other events are turned into a settled UpdateState outcome and passed through buildBadgeState.
 * The model is then drawn in a color chosen from its tone. Every settled outcome's click starts a
 * new check, and the snoozed event reuses an outcome that is remembered across recompositions.
 */
package unnamed

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Fixed amber used for the Warn tone, in place of a theme color.
 */
private val warnColor = Color(0xFFCC8A00)

/**
 * Header badge showing the current update status; tapping it runs the
 * action that belongs to that status.
 */
@Composable
fun UpdateStatusBadge(
    holder: UpdateStatusHolder,
    modifier: Modifier,
) {
    val event by holder.status.collectAsState()
    // Outcome shown while the status is UpdateSnoozed. remember keeps it across recompositions,
    // and it starts as None, which gives the "Check for updates" badge.
    val lastManualForSnooze = remember { mutableStateOf(UpdateState.None) }

    LaunchedEffect(event) {
        // Each new check clears the remembered outcome, so a later snooze shows None rather than a
        // result from before the check, and each settled result is remembered for that snooze.
        if (event == UpdateChecking) lastManualForSnooze.value = UpdateState.None
        when (val current = event) {
            is UpdateAvailable, is AvailableNoticeResult -> lastManualForSnooze.value = UpdateState.Available
            UpdateNone -> lastManualForSnooze.value = UpdateState.UpToDate
            is UpdateError -> lastManualForSnooze.value =
                if (current.checkType == UpdateCheckType.CHECK) UpdateState.UnableToCheck else UpdateState.UpdateFailed
            else -> {}
        }
    }

    val model = when (val current = event) {
        // The busy states use a remembered empty lambda, so tapping the badge during a check or
        // install does nothing and the click handler is not rebuilt on each recomposition.
        UpdateChecking -> BadgeModel("Checking…", BadgeTone.Muted, spinning = true, remember { {} })
        is UpdateProgress -> BadgeModel("Updating…", BadgeTone.Muted, spinning = true, remember { {} })
        // An installed update still shows "Updating…" with a spinner, the same as an update in
        // progress.
        UpdateInstalled -> BadgeModel("Updating…", BadgeTone.Muted, spinning = true, remember { {} })
        is UpdateAvailable, is AvailableNoticeResult -> buildBadgeState(holder, UpdateState.Available)
        UpdateNone -> buildBadgeState(holder, UpdateState.UpToDate)
        is UpdateError -> buildBadgeState(
            holder,
            if (current.checkType == UpdateCheckType.CHECK) UpdateState.UnableToCheck else UpdateState.UpdateFailed,
        )
        UpdateSnoozed -> buildBadgeState(holder, lastManualForSnooze.value)
    }

    // Accent uses the theme's primary color, Warn the fixed amber and Muted the theme's variant
    // text color. The same color tints the border, the indicator and the text.
    val accent = when (model.tone) {
        BadgeTone.Accent -> MaterialTheme.colorScheme.primary
        BadgeTone.Warn -> warnColor
        BadgeTone.Muted -> MaterialTheme.colorScheme.onSurfaceVariant
    }

    Row(
        modifier =
            modifier
                .clip(RoundedCornerShape(50))
                .background(
                    MaterialTheme.colorScheme.surface.copy(alpha = 0.92f),
                )
                .border(
                    width = 0.75.dp,
                    color = accent.copy(alpha = 0.3f),
                    shape = RoundedCornerShape(50),
                )
                .clickable(onClick = model.onClick)
                .padding(horizontal = 10.dp, vertical = 6.dp)
                .semantics {
                    // Screen readers announce the same text the badge displays.
                    contentDescription = model.text
                },
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Busy states show an 11 dp spinner; settled states show a static 8 dp dot in the tone
        // color.
        if (model.spinning) {
            CircularProgressIndicator(
                modifier = Modifier.size(11.dp),
                color = accent,
                strokeWidth = 1.5.dp,
            )
        } else {
            Box(
                modifier = Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(accent)
            )
        }
        Spacer(modifier = Modifier.width(7.dp))
        // Limited to one line with an ellipsis so that long labels cannot widen the badge past its
        // space.
        Text(
            text = model.text,
            style = MaterialTheme.typography.labelMedium,
            color = accent,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Everything the badge needs to draw one state: the label, the color tone, whether to spin and the
 * tap action.
 */
private data class BadgeModel(
    val text: String,
    val tone: BadgeTone,
    val spinning: Boolean,
    val onClick: () -> Unit,
)

private enum class BadgeTone { Accent, Warn, Muted }

/**
 * Maps a settled outcome to its label and tone. Every outcome's click calls holder.checkForUpdates
 * with "stable", so tapping starts a new check whatever the badge showed. For example,
 * UnableToCheck gives "Unable to check" in the Warn tone and retries the check on tap.
 */
private fun buildBadgeState(
    holder: UpdateStatusHolder,
    manualOutcome: UpdateState,
): BadgeModel {
    return when (manualOutcome) {
        UpdateState.None ->
            BadgeModel(
                "Check for updates",
                BadgeTone.Muted,
                spinning = false,
                onClick = { holder.checkForUpdates("stable") },
            )
        UpdateState.UpToDate ->
            BadgeModel(
                "Latest version",
                BadgeTone.Muted,
                spinning = false,
                onClick = { holder.checkForUpdates("stable") },
            )
        UpdateState.Available ->
            BadgeModel(
                "Update available",
                BadgeTone.Accent,
                spinning = false,
                onClick = { holder.checkForUpdates("stable") },
            )
        UpdateState.UnableToCheck ->
            BadgeModel(
                "Unable to check",
                BadgeTone.Warn,
                spinning = false,
                onClick = { holder.checkForUpdates("stable") },
            )
        UpdateState.UpdateFailed ->
            BadgeModel(
                "Update failed",
                BadgeTone.Warn,
                spinning = false,
                onClick = { holder.checkForUpdates("stable") },
            )
    }
}
